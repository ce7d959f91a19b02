/*
 * Parses one product-details JSON string, throwing JSONException if it is invalid, and keeps its
 * productId as the key Inventory files it under.
 */
package com.quanodor.core;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	String mSku;
	private JSONObject mJson;
	
	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		mJson = new JSONObject(jsonSkuDetails);
		mSku = mJson.optString("productId");
	}
	
	public JSONObject ToJSONObject()
	{
		return mJson;
	}
}
