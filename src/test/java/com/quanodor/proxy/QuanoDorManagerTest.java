/*
 * Robolectric tests that drive QuanoDorManager through UnityHostExample and read each reply from
 * the logged Unity messages, in the order they are sent. One test uses the unpaid store stub to
 * check counts, failure codes and that no debug log is written. The other uses a store that grants
 * buy intents and lists what pay() adds, with purchases signed by a key pair made in connect, to
 * check consumption, subscription type and the rejection of a forged signature.
 */
package com.quanodor.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.UnpaidBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QuanoDorManagerTest
{
	private QuanoDorManager manager = QuanoDorManager.GetInstance();
	private KeyPair pair;
	/**
	 * Shared by paidStore and pay(): pay appends to its lists, so every later getPurchases sees
	 * all earlier payments.
	 */
	private Bundle owned = new UnpaidBillingService().getPurchases(3, "", "inapp", null);
	
	// A paid store: a purchase goes through, and what pay() owns is listed.
	private UnpaidBillingService paidStore = new UnpaidBillingService()
	{
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle answer = new Bundle();
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}
		
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			return owned;
		}
		
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			// Only token "t" consumes successfully, and pay() always uses "t".
			return purchaseToken.equals("t") ? 0 : 8;
		}
	};
	
	private JSONObject reply(String method) throws Exception
	{
		// The message has the form "object method json"; a limit of 3 keeps any spaces inside the
		// JSON.
		String[] message = UnityHostExample.await().split(" ", 3);
		assertEquals(method, message[1]);
		return new JSONObject(message[2]);
	}
	
	private void connect(UnpaidBillingService store, String... products) throws Exception
	{
		// A new key pair for each connect; the manager gets the public half encoded as X.509 in
		// base64.
		pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		UnityHostExample.start(store);
		manager.connect(products, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
		assertEquals(0, reply("OnConnectComplete").getInt("response"));
	}
	
	// The store's purchase screen: it owns the SKU and answers with the store's signature, or a forged one.
	private void pay(String sku, boolean signed) throws Exception
	{
		String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t\"}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(pair.getPrivate());
		signature.update(data.getBytes());
		String sign = Base64.getEncoder().encodeToString(signature.sign());
		// Both lists get the genuine signature even when the activity result carries a forged one,
		// so the store still lists the item.
		owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(data);
		owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(sign);
		// 999 has to match the request code the manager launches with, or handleActivityResult
		// ignores the result.
		shadowOf(UnityHostExample.startPluginActivity()).callOnActivityResult(999, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signed ? sign : "forged"));
	}
	
	@Test
	public void unpaidStoreJobsAndCallsThatFail() throws Exception
	{
		manager.setDebug(false);
		connect(new UnpaidBillingService(), "a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
		manager.retrieveProducDetails();
		reply("OnPurchasesReceive");
		// Expects the ten SKUs to be answered as 8 and then 2 products, each batch preceded by a
		// purchases reply.
		assertEquals(8, reply("OnProductsReceive").getJSONArray("products").length());
		reply("OnPurchasesReceive");
		assertEquals(2, reply("OnProductsReceive").getJSONArray("products").length());
		assertEquals(0, reply("OnQueryInventoryFinish").getInt("response"));
		manager.purchase("a", "p");
		QuanoDorActivity activity = UnityHostExample.startPluginActivity();
		// The unpaid store answers getBuyIntent with 1, and that code is what reaches Unity.
		assertEquals(1, reply("OnPurchaseFinish").getInt("response"));
		assertTrue(activity.isFinishing());
		assertTrue(ShadowLog.getLogsForTag(QuanoDorManager.TAG).isEmpty());
		manager.dispose();
		manager = QuanoDorManager.GetInstance();
		manager.consume("a");
		// Consuming after dispose, with no connect, is expected to give -1000.
		assertEquals(-1000, reply("OnConsumeFinish").getInt("response"));
		connect(new UnpaidBillingService());
		manager.retrieveProducDetails();
		assertEquals("No prodcuts to retrive", reply("OnQueryInventoryFinish").getString("message"));
	}
	
	@Test
	public void paidStoreJobsAndForgedPurchase() throws Exception
	{
		connect(paidStore, "gem");
		manager.purchase("gem", "p");
		pay("gem", true);
		reply("OnPurchaseFinish");
		manager.consume("gem");
		assertEquals(0, reply("OnConsumeFinish").getInt("response"));
		manager.consume("gem");
		// A second consume of the same SKU is expected to give -1010.
		assertEquals(-1010, reply("OnConsumeFinish").getInt("response"));
		manager.subscribe("vip", "p");
		pay("vip", true);
		assertEquals("subs", reply("OnPurchaseFinish").getJSONObject("purchase").getString("itemType"));
		manager.purchase("coin", "p");
		pay("coin", false);
		// The forged signature fails verification, so the result is -1003.
		assertEquals(-1003, reply("OnPurchaseFinish").getInt("response"));
		manager.retrieveProducDetails();
		// gem, vip and coin are all in owned with genuine signatures, and paidStore's consume
		// removes nothing, so the count is 3.
		assertEquals(3, reply("OnPurchasesReceive").getJSONArray("purchases").length());
	}
}
