/*
 * Holds a billing response code and its message; code 0 counts as success, and ToJSONObject writes
 * the pair under the keys "response" and "message".
 */
package com.quanodor.core;

import org.json.JSONException;
import org.json.JSONObject;

public class IabResult
{
	private int mResponse;
	private String mMessage;
	
	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}
	
	public boolean isSuccess()
	{
		return mResponse == 0;
	}
	
	public JSONObject ToJSONObject()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("response", mResponse);
			json.put("message", mMessage);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}
	
	public String ToJSONString()
	{
		return ToJSONObject().toString();
	}
}
