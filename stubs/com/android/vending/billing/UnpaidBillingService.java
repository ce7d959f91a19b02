// Stand-in for the Play Store's billing service, where nothing is paid: nothing is owned,
// a purchase answers 1 (user cancelled) and a consumption 8 (item not owned).
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

public class UnpaidBillingService extends IInAppBillingService.Stub
{
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return 0;
	}
	
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			// Unlike the Play Store, each detail entry holds only productId, type and a title
			// equal to the SKU, with no price or description.
			details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + ",\"title\":" + JSONObject.quote(sku) + "}");
		}
		Bundle answer = new Bundle();
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}
	
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 1);
		return answer;
	}
	
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle answer = new Bundle();
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}
	
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return 8;
	}
}
