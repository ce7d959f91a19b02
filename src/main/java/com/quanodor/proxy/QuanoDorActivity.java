/*
 * Activity that starts a purchase or subscription flow for the sku and payload in its intent,
 * passes its activity result to QuanoDorManager, and finishes when the ACTION_FINISH broadcast
 * arrives.
 */
package com.quanodor.proxy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class QuanoDorActivity extends Activity
{
	private BroadcastReceiver finishReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		registerReceiver(finishReceiver, new IntentFilter("com.quanodor.core.ACTION_FINISH"));
		
		// The static flag is cleared before launching, so only the first creation after a request
		// starts a flow.
		if (QuanoDorManager.sendRequest)
		{
			QuanoDorManager.sendRequest = false;
			Intent intent = getIntent();
			String sku = intent.getStringExtra("sku");
			String payload = intent.getStringExtra("developerPayload");
			// A missing "inapp" extra defaults to true, which means a one-time purchase.
			if (intent.getBooleanExtra("inapp", true))
			{
				QuanoDorManager.GetInstance().launchPurchaseFlow(this, sku, payload);
			}
			else
			{
				QuanoDorManager.GetInstance().launchSubscribeFlow(this, sku, payload);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		QuanoDorManager.GetInstance().handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy()
	{
		// Matches the registration made in onCreate.
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
}
