/*
 * Wraps the Play Store billing service (API version 3) and reports every outcome to a listener as
 * an IabResult, a code and a message. startSetup binds the service and, once connected, checks
 * in-app and subscription support; the other calls go through mService, so they depend on that
 * connection. A purchase stores its request code, listener and item type so that
 * handleActivityResult can match the later activity result and check its RSA signature against the
 * key given to the constructor. Inventory queries and consumption run on a new thread and post the
 * listener call back through a Handler made on the calling thread.
 */
package com.quanodor.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IabHelper
{
	private boolean mDebugLog;
	private String mDebugTag;
	private boolean mSetupDone;
	/**
	 * Set during setup from the "subs" support check, and read by queryInventory to decide whether
	 * subscriptions are listed.
	 */
	private boolean mSubscriptionsSupported;
	private Context mContext;
	private String mSignatureBase64;
	/**
	 * Assigned in onServiceConnected and set to null in onServiceDisconnected.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Together with the two fields below, this holds the single purchase in progress between
	 * launchPurchaseFlow and handleActivityResult, so a new launch replaces the previous one.
	 */
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;
	
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}
	
	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	
	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
	
	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
	
	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Keeps the application context rather than the one passed in, so the binding and the
		// package name do not depend on one activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}
	
	public void enableDebugLogging(boolean enable, String tag)
	{
		mDebugLog = enable;
		mDebugTag = tag;
	}
	
	public boolean isSetupDone()
	{
		return mSetupDone;
	}
	
	/**
	 * The listener is called once: from the connection callback when the service arrives, or
	 * straight away if binding fails.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
			
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				try
				{
					// Any nonzero answer ends setup with that code and leaves mSetupDone false.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
					if (response != 0)
					{
						listener.onIabSetupFinished(new IabResult(response, "Billing v3 not supported."));
						return;
					}
					// Subscription support is optional and does not stop setup; it only decides
					// whether queryInventory lists "subs".
					mSubscriptionsSupported = mService.isBillingSupported(3, mContext.getPackageName(), "subs") == 0;
					mSetupDone = true;
					listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
				}
				catch (RemoteException e)
				{
					listener.onIabSetupFinished(new IabResult(-1001, "Remote exception during setup."));
				}
			}
		};
		
		// The intent names the Play Store package explicitly, so only that package can answer the
		// bind.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When bindService returns false no connection callback follows, so the listener has to be
		// told here.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable."));
		}
	}
	
	/**
	 * After this, isSetupDone returns false until startSetup runs again; mService keeps its value.
	 */
	public void dispose()
	{
		logDebug("Disposing.");
		if (mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
		}
		mSetupDone = false;
		mServiceConn = null;
	}
	
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		launchPurchaseFlow(act, sku, "inapp", requestCode, listener, extraData);
	}
	
	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		launchPurchaseFlow(act, sku, "subs", requestCode, listener, extraData);
	}
	
	/**
	 * itemType is "inapp" or "subs", depending on which of the two public wrappers made the call.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// For a nonzero code (for example 1) the listener gets a null purchase, and no
			// purchase state is stored.
			if (response != 0)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the purchase screen opens, so that handleActivityResult can recognise
			// the result and give the purchase its type.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			// The result comes back to the activity's onActivityResult, which has to pass it on to
			// handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (SendIntentException e)
		{
			listener.onIabPurchaseFinished(new IabResult(-1004, "Failed to send intent."), null);
		}
		catch (RemoteException e)
		{
			listener.onIabPurchaseFinished(new IabResult(-1001, "Remote exception while buying."), null);
		}
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result with any other request code is ignored; otherwise the stored listener is called
		// exactly once.
		if (requestCode != mRequestCode)
		{
			return;
		}
		
		if (data == null)
		{
			// A missing intent becomes an empty one, so both extras read as null and the response
			// code defaults to 0.
			data = new Intent();
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		int response = data.getIntExtra("RESPONSE_CODE", 0);
		IabResult result = new IabResult(0, "Success.");
		Purchase purchase = null;
		// The checks run in order: cancel, store error, signature, then JSON. The first one that
		// fails decides the result and leaves the purchase null. For example, RESULT_OK with code
		// 0 but the signature "forged" gives -1003.
		if (resultCode != Activity.RESULT_OK)
		{
			result = new IabResult(-1005, "User canceled.");
		}
		else if (response != 0)
		{
			result = new IabResult(response, "Problem purchasing item.");
		}
		else if (!verifyPurchase(purchaseData, dataSignature))
		{
			result = new IabResult(-1003, "Signature verification failed.");
		}
		else
		{
			try
			{
				// Uses the type stored at launch, so a subscription purchase carries "subs".
				purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
			}
			catch (JSONException e)
			{
				result = new IabResult(-1002, "Purchase data unreadable.");
			}
		}
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
	}
	
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		// new Handler() binds to the calling thread's Looper, so the listener runs on that thread
		// and not on the worker thread.
		final Handler handler = new Handler();
		new Thread(new Runnable()
		{
			public void run()
			{
				final Inventory inv = new Inventory();
				final IabResult result = queryInventory(inv, querySkuDetails, moreSkus);
				handler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Stops at the first nonzero code: first in-app purchases, then subscriptions if they are
	 * supported, then product details.
	 */
	private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus)
	{
		try
		{
			int response = queryPurchases(inv, "inapp");
			if (response == 0 && mSubscriptionsSupported)
			{
				response = queryPurchases(inv, "subs");
			}
			if (response == 0 && querySkuDetails)
			{
				Bundle querySkus = new Bundle();
				// Details are requested only for the SKUs in moreSkus and only as type "inapp".
				querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", querySkus);
				response = skuDetails.getInt("RESPONSE_CODE");
				if (response == 0)
				{
					for (String details : skuDetails.getStringArrayList("DETAILS_LIST"))
					{
						inv.addSkuDetails(new SkuDetails(details));
					}
				}
			}
			return new IabResult(response, response == 0 ? "Inventory refreshed." : "Error refreshing inventory.");
		}
		catch (RemoteException e)
		{
			return new IabResult(-1001, "Remote exception in inventory.");
		}
		catch (JSONException e)
		{
			return new IabResult(-1002, "Bad JSON in inventory.");
		}
	}
	
	/**
	 * Pages through the owned items, passing back each continuation token until the store returns
	 * none. A nonzero store code returns at once. A purchase with a bad signature is skipped and
	 * sets the result to -1003, while the other purchases are still added: with two owned items
	 * and one forged, the inventory gets one and -1003 is returned.
	 */
	private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException
	{
		int result = 0;
		String continueToken = null;
		do
		{
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response != 0)
			{
				return response;
			}
			
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel: signature i belongs to purchase data i.
			for (int i = 0; i < purchaseDataList.size(); i++)
			{
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
				{
					inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
				}
				else
				{
					result = -1003;
				}
			}
			// A null or empty token ends the loop.
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(continueToken));
		return result;
	}
	
	/**
	 * Follows the same thread-and-Handler pattern as queryInventoryAsync, and passes the purchase
	 * back together with the result.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		final Handler handler = new Handler();
		new Thread(new Runnable()
		{
			public void run()
			{
				final IabResult result = consume(purchase);
				handler.post(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}
	
	private IabResult consume(Purchase purchase)
	{
		// A purchase of any type other than "inapp" gets -1010 without the service being called.
		if (!"inapp".equals(purchase.mItemType))
		{
			return new IabResult(-1010, "Only inapp items can be consumed.");
		}
		
		try
		{
			// The token comes from the purchaseToken field of the purchase JSON, and the store's
			// code is passed through unchanged.
			int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
			return new IabResult(response, response == 0 ? "Consumed." : "Error consuming.");
		}
		catch (RemoteException e)
		{
			return new IabResult(-1001, "Remote exception while consuming.");
		}
	}
	
	/**
	 * Checks a SHA1withRSA signature over the bytes of the purchase JSON, using the base64 X.509
	 * public key from the constructor. Any exception turns into false, including null data and an
	 * undecodable key or signature.
	 */
	private boolean verifyPurchase(String purchaseData, String signature)
	{
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	private void logDebug(String msg)
	{
		if (mDebugLog)
		{
			Log.d(mDebugTag, msg);
		}
	}
}
