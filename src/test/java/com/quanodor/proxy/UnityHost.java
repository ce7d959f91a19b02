package com.quanodor.proxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Unity's and Android's part under Robolectric: the player activity, the store's binding, activity starts and replies.
public class UnityHost
{
	public static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
	private static int read;
	
	public static void start(IBinder store)
	{
		read = ShadowLog.getLogsForTag("UnityPlayer").size();
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(BIND, new ComponentName("com.android.vending", "Billing"), store);
	}
	
	public static QuanoDorActivity startPluginActivity()
	{
		return Robolectric.buildActivity(QuanoDorActivity.class, shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup().get();
	}
	
	// Waits for the next UnitySendMessage: "object method message".
	public static String await() throws InterruptedException
	{
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnityPlayer");
			if (messages.size() > read)
			{
				return messages.get(read++).msg;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no reply");
	}
}
