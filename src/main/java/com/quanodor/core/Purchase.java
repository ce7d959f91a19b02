package com.quanodor.core;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String mItemType;
	String mSku;
	String mToken;
	private String mOriginalJson;
	private String mSignature;
	
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mSku = json.optString("productId");
		mToken = json.optString("purchaseToken");
	}
	
	public String getSku()
	{
		return mSku;
	}
	
	public JSONObject ToJSONObject()
	{
		try
		{
			return new JSONObject(mOriginalJson).put("itemType", mItemType).put("signature", mSignature);
		}
		catch (JSONException e)
		{
			return new JSONObject();
		}
	}
}
