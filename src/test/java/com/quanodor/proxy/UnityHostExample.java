package com.quanodor.proxy;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Unity's calls in order against the unpaid store; it prints every message and log line.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		UnityHost.start(new UnpaidBillingService());
		String sku = System.getProperty("sku");
		QuanoDorManager manager = QuanoDorManager.GetInstance();
		manager.setDebug(true);
		manager.connect(System.getProperty("products").split(","), System.getProperty("key"));
		UnityHost.await();
		manager.retrieveProducDetails();
		while (!UnityHost.await().contains(" OnQueryInventoryFinish "))
		{
		}
		manager.purchase(sku, "payload");
		UnityHost.startPluginActivity();
		UnityHost.await();
		manager.subscribe(sku, "payload");
		UnityHost.startPluginActivity();
		UnityHost.await();
		manager.consume(sku);
		UnityHost.await();
		manager.dispose();
	}
}
