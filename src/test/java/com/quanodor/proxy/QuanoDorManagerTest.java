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
import org.junit.After;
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
	private Bundle owned = new UnpaidBillingService().getPurchases(3, "", "inapp", null);
	
	// A paid store: every purchase goes through, and what pay() owns is listed.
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
			return type.equals("inapp") ? owned : super.getPurchases(apiVersion, packageName, type, continuationToken);
		}
		
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			return purchaseToken.equals("t") ? 0 : 8;
		}
	};
	
	@After
	public void tearDown()
	{
		QuanoDorManager.GetInstance().dispose();
	}
	
	private JSONObject reply(String method) throws Exception
	{
		String[] message = UnityHost.await().split(" ", 3);
		assertEquals(method, message[1]);
		return new JSONObject(message[2]);
	}
	
	private int response(String method) throws Exception
	{
		return reply(method).getInt("response");
	}
	
	private void connect(UnpaidBillingService store, String... products) throws Exception
	{
		pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		UnityHost.start(store);
		manager.connect(products, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
		assertEquals(0, response("OnConnectComplete"));
	}
	
	// The store's purchase screen: it owns the SKU and answers the plug-in's activity, signed with the store's key or not.
	private QuanoDorActivity pay(String sku, boolean signed) throws Exception
	{
		String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t\"}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(pair.getPrivate());
		signature.update((signed ? data : sku).getBytes());
		String sign = Base64.getEncoder().encodeToString(signature.sign());
		owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(data);
		owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(sign);
		QuanoDorActivity activity = UnityHost.startPluginActivity();
		shadowOf(activity).callOnActivityResult(999, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign));
		return activity;
	}
	
	@Test
	public void connectThenQueryTenProductsEightAtATime() throws Exception
	{
		connect(new UnpaidBillingService(), "a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
		manager.retrieveProducDetails();
		reply("OnPurchasesReceive");
		assertEquals(8, reply("OnProductsReceive").getJSONArray("products").length());
		reply("OnPurchasesReceive");
		assertEquals(2, reply("OnProductsReceive").getJSONArray("products").length());
		assertEquals(0, response("OnQueryInventoryFinish"));
	}
	
	@Test
	public void unpaidPurchaseFailsAndFinishesActivity() throws Exception
	{
		connect(new UnpaidBillingService(), "gem");
		manager.purchase("gem", "p");
		QuanoDorActivity activity = UnityHost.startPluginActivity();
		assertEquals(1, response("OnPurchaseFinish"));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void paidPurchaseQueryConsumeAndSubscribe() throws Exception
	{
		connect(paidStore, "gem");
		manager.purchase("gem", "p");
		pay("gem", true);
		assertEquals("inapp", reply("OnPurchaseFinish").getJSONObject("purchase").getString("itemType"));
		manager.retrieveProducDetails();
		assertEquals(1, reply("OnPurchasesReceive").getJSONArray("purchases").length());
		reply("OnProductsReceive");
		reply("OnQueryInventoryFinish");
		manager.consume("gem");
		assertEquals("gem", reply("OnConsumeFinish").getJSONObject("purchase").getString("productId"));
		manager.consume("gem");
		assertEquals(-1010, response("OnConsumeFinish"));
		manager.subscribe("vip", "p");
		pay("vip", true);
		assertEquals("subs", reply("OnPurchaseFinish").getJSONObject("purchase").getString("itemType"));
		manager.consume("vip");
		assertEquals(-1010, response("OnConsumeFinish"));
	}
	
	@Test
	public void purchasesThatFail() throws Exception
	{
		connect(paidStore, "gem");
		manager.purchase("gem", "p");
		QuanoDorActivity activity = pay("gem", false);
		assertEquals(-1003, response("OnPurchaseFinish"));
		shadowOf(activity).callOnActivityResult(999, Activity.RESULT_CANCELED, null);
		assertEquals(-1005, response("OnPurchaseFinish"));
		shadowOf(activity).callOnActivityResult(999, Activity.RESULT_OK, null);
		assertEquals(-1002, response("OnPurchaseFinish"));
		manager.retrieveProducDetails();
		assertEquals(-1003, response("OnQueryInventoryFinish"));
	}
	
	@Test
	public void callsWithoutConnectionOrProductsFail() throws Exception
	{
		manager.setDebug(false);
		connect(new UnpaidBillingService());
		assertTrue(ShadowLog.getLogsForTag(QuanoDorManager.TAG).isEmpty());
		manager.retrieveProducDetails();
		assertEquals("No prodcuts to retrive", reply("OnQueryInventoryFinish").getString("message"));
		manager.dispose();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		QuanoDorManager.GetInstance().consume("gem");
		assertEquals(-1000, response("OnConsumeFinish"));
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(UnityHost.BIND.getAction());
		QuanoDorManager.GetInstance().connect(new String[] {"gem"}, "");
		assertEquals(3, response("OnConnectComplete"));
	}
}
