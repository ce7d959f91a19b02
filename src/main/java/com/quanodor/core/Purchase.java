/*
 * Parses purchase JSON, throwing JSONException if it is invalid, and adds the item type and
 * signature to it; a missing productId or purchaseToken reads as empty text.
 */
package com.quanodor.core;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String mItemType;
	String mToken;
	private JSONObject mJson;
	
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		mItemType = itemType;
		mJson = new JSONObject(jsonPurchaseInfo).put("itemType", itemType).put("signature", signature);
		mToken = mJson.optString("purchaseToken");
	}
	
	public String getSku()
	{
		return mJson.optString("productId");
	}
	
	public JSONObject ToJSONObject()
	{
		return mJson;
	}
}
