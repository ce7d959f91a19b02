/*
 * Test helpers: start sends the billing bind intent to a given store binder and gives UnityPlayer
 * a fresh activity, startPluginActivity builds the QuanoDorActivity the manager started, and await
 * returns each new UnityPlayer log line in turn. Counting begins at the log size at start, so
 * earlier lines are skipped.
 */
package com.quanodor.proxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Unity's part under Robolectric: its calls in order against the unpaid store, printing every message and log line.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	/**
	 * Index of the next UnityPlayer log line to return.
	 */
	private static int read;
	
	public static void start(IBinder store)
	{
		read = ShadowLog.getLogsForTag("UnityPlayer").size();
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric hands this binder to bindService for exactly the intent IabHelper builds.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), store);
	}
	
	public static QuanoDorActivity startPluginActivity()
	{
		return Robolectric.buildActivity(QuanoDorActivity.class, shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup().get();
	}
	
	// The next UnitySendMessage: "object method message".
	public static String await() throws InterruptedException
	{
		// Polls up to 1000 times, 10 ms apart, running the main looper so that posted listener
		// calls happen; if nothing arrives, get(read) throws.
		for (int i = 0; ShadowLog.getLogsForTag("UnityPlayer").size() == read && i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return ShadowLog.getLogsForTag("UnityPlayer").get(read++).msg;
	}
	
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		start(new UnpaidBillingService());
		// The sku, the comma-separated products and the key come from system properties.
		String sku = System.getProperty("sku");
		QuanoDorManager manager = QuanoDorManager.GetInstance();
		manager.setDebug(true);
		manager.connect(System.getProperty("products").split(","), System.getProperty("key"));
		await();
		manager.retrieveProducDetails();
		// Skips replies until the inventory-finish message, because a product query can send
		// several.
		while (!await().contains(" OnQueryInventoryFinish "))
		{
		}
		manager.purchase(sku, "payload");
		startPluginActivity();
		await();
		manager.subscribe(sku, "payload");
		startPluginActivity();
		await();
		manager.consume(sku);
		await();
		manager.dispose();
	}
}
