/*
 * Bridges a Unity game to an in-app billing helper: the game calls the public methods on the
 * single shared manager, and each outcome returns to the game as a JSON string sent to the
 * callback object named below. connect must run first; it builds the helper and starts its setup.
 * After setup, retrieveProducDetails caches an inventory of owned purchases and product details.
 * consume reads that cache and purchase callbacks update it. purchase and subscribe only start
 * QuanoDorActivity with the product extras; the launch flows take an Activity, report through the
 * same callback and broadcast a finish action when done, and handleActivityResult hands activity
 * results to the helper.
 */
package com.quanodor.proxy;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.quanodor.core.IabHelper;
import com.quanodor.core.IabResult;
import com.quanodor.core.Inventory;
import com.quanodor.core.Purchase;
import com.quanodor.core.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuanoDorManager
{
	public static final String TAG = "Unity";
	public static final String UNITY_CALLBACK_OBJECT = "QuanoDorListener";
	/**
	 * Request code passed to the helper with every purchase or subscription flow, so the helper
	 * can match the result that handleActivityResult later forwards.
	 */
	private static final int PURCHASE_REQUEST = 999;
	/**
	 * Set to true just before the purchase or subscription activity is started.
	 */
	public static boolean sendRequest;
	
	private static QuanoDorManager instance = null;
	private IabHelper mHelper;
	
	private boolean isDebugEnable = true;

	/**
	 * Product ids left over from the current inventory batch. The query listener reads this field
	 * when its result arrives, so the next batch starts from it.
	 */
	private ArrayList<String> delayedItems;
	/**
	 * Cached purchases and product details, filled by an inventory query or created by the first
	 * successful purchase callback; consume requires it.
	 */
	private Inventory inventory = null;
	private ArrayList<String> productList = null;
	
	/**
	 * Lazily creates the single manager; after dispose clears it, the next call builds a fresh one
	 * without a helper.
	 */
	public static QuanoDorManager GetInstance()
	{
		if(instance == null)
		{
			instance = new QuanoDorManager();
		}
		
		return instance;
	}
	
	/**
	 * Stores the flag even when no helper exists yet; connect applies it again once the helper is
	 * built.
	 */
	public void setDebug(boolean enable)
	{
		isDebugEnable = enable;
		
		if(mHelper != null)
		{
			mHelper.enableDebugLogging(isDebugEnable, TAG);
		}
	}
	
	/**
	 * The try only covers building the helper and posting setup. Setup itself runs later on the UI
	 * thread, and its result always reaches the game as OnConnectComplete.
	 */
	public void connect(String[] productName, String key)
	{
		LogMessage("connect is called");
		
		try
		{
			// Keeps a copy of the requested ids for later inventory queries.
			productList = new ArrayList<String>(Arrays.asList(productName));
			mHelper = new IabHelper(UnityPlayer.currentActivity, key);
			
			setDebug(isDebugEnable);
			
            // The Thread is only used as a Runnable, so run executes on the UI thread and no new
            // thread is started.
            UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable()
            {
                public void run()
                {
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						
						@Override
						public void onIabSetupFinished(IabResult result) {
							UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConnectComplete", result.ToJSONString());
							LogMessage("connect is completed : " + result.isSuccess());
						}
					});
                }
            }));
		}
		catch(Exception e)
		{
			ExceptionOccur("OnConnectComplete", e);
		}
	}
	
	/**
	 * Answers with result code -1000 if connect has not finished setup. Otherwise it clears the
	 * leftover ids and queries the saved product list on the UI thread.
	 */
	public void retrieveProducDetails()
	{
		if(mHelper == null || !mHelper.isSetupDone() )
		{
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnQueryInventoryFinish", new IabResult(-1000, "First Call connect function").ToJSONString());
			return;
		}
		
		delayedItems = new ArrayList<String>();
		UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable()
        {
            public void run()
            {
				startRetrieveRequest(productList);
            }
		}));
	}
	
	/**
	 * Queries at most eight ids per request and chains the rest. For example, 20 ids query 8 and
	 * delay 12. On success the listener calls this again with the 12, which queries 8 and delays
	 * 4. Then the 4 are queried with none left over, and OnQueryInventoryFinish is sent. Each
	 * successful batch also sends OnPurchasesReceive and OnProductsReceive.
	 */
	private void startRetrieveRequest(ArrayList<String> productsList)
	{
		LogMessage("retrieveProducDetails is called");
		
		try 
		{
			IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
			{
		        public void onQueryInventoryFinished(IabResult result, Inventory inventoryParam) 
		        {
		        	if(result.isSuccess())
		        	{
		        		// Each successful batch replaces the cached inventory with the one just
		        		// returned.
		        		inventory = inventoryParam;

		        		// Purchase List
						List<Purchase> purchaseList = inventory.getAllPurchases();
						
						JSONArray purchaseJSONList = new JSONArray();
						for(Purchase purchase : purchaseList)
						{
							JSONObject json = purchase.ToJSONObject();
							purchaseJSONList.put(json);
						}
						
						JSONObject jsonObj = new JSONObject();
						try 
						{
							jsonObj.put("purchases", purchaseJSONList);
						} 
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchasesReceive", jsonObj.toString());
		        		
						// Product List
						List<SkuDetails> productList = inventory.getAllProducts();
						
						JSONArray productListJSONList = new JSONArray();
						for(SkuDetails product : productList)
						{
							JSONObject json = product.ToJSONObject();
							productListJSONList.put(json);
						}
						JSONObject jsonProduct = new JSONObject();
						try 
						{
							jsonProduct.put("products", productListJSONList);
						} 
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnProductsReceive", jsonProduct.toString());
		        	}
					
		        	// check remaining product list
		        	if(delayedItems.size() > 0 && result.isSuccess())
		        	{
		        		startRetrieveRequest(new ArrayList<String>(delayedItems));
		        	}
		        	else
		        	{
		        		UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnQueryInventoryFinish", result.ToJSONString());
			        	LogMessage("retrieveProducDetails is completed : " + result.isSuccess());
		        	}
		        }
		    };
		    
			ArrayList<String> filteredItems = new ArrayList<String>();
			// Reset here, before the async query, so the listener sees only this batch's
			// leftovers.
			delayedItems = new ArrayList<String>();
			int totalCount = 0;
			
			if ( productsList.size() > 0 )
			{
			    for ( int i = 0 ; i < productsList.size() ; i++ )
			    {
			    	totalCount++;
			    	
			    	// totalCount equals i + 1, so ids from the ninth onward go to the next
			    	// request.
			    	if(totalCount >= 9)
			    	{
			    		// 한번에 요청할 수 있는 아이템의 갯수가 제한 되었기 때문에 8개씩 짤라서 처리 한다.
	    				delayedItems.add(productsList.get(i));
			    	}
	    			else
	    			{
			    		filteredItems.add(productsList.get( i ));
			    	}
			    }
			    if ( filteredItems.size() > 0 )
			    {
			    	mHelper.queryInventoryAsync(true, filteredItems, mGotInventoryListener);
			    }
			}
			else 
			{
				// An empty list never reaches the helper; the game gets a -1008 result carrying
				// this message.
				ExceptionOccur("OnQueryInventoryFinish", new Exception("No prodcuts to retrive"));
			}
		} 
		catch (Exception e) 
		{
			ExceptionOccur("OnQueryInventoryFinish", e);
		}
	}

	/**
	 * Needs both a finished setup and a cached purchase for the sku. Otherwise it answers with
	 * -1000 or -1010 without calling the helper.
	 */
	public void consume(final String SKU)
	{
		LogMessage("Consume is called. product sku: " + SKU);
		
		if(mHelper == null || !mHelper.isSetupDone() )
		{
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConsumeFinish", new IabResult(-1000, "First Call connect function").ToJSONString());
			return;
		}
		
		// check purchase list
		if(inventory == null || !inventory.hasPurchase(SKU))
		{
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConsumeFinish", new IabResult(-1010, "no purchase found for sku : " + SKU).ToJSONString());
			return;
		}
		
		try
		{
			final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	            public void onConsumeFinished(Purchase purchase, IabResult result)
	            {
	    			// The result JSON always goes back; only on success does it gain the consumed
	    			// purchase, and the sku is removed from the cache so a second consume reports
	    			// -1010.
	    			JSONObject json = result.ToJSONObject();
	    			
		        	if( result.isSuccess() )
		        	{
		        		try 
						{
							json.put("purchase", purchase.ToJSONObject());
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
		        		
		        		if(inventory != null)
		        		{
	        				inventory.erasePurchase(purchase.getSku());
		        		}
		        	} 
	                
		        	UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConsumeFinish", json.toString());
		        	LogMessage("consume is complete : " + result.isSuccess());
	            }
	        };
			
			UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable()
            {
                public void run()
                {
                	// Reads the purchase from the cache when the UI thread runs this, not when
                	// consume was called.
                	mHelper.consumeAsync(inventory.getPurchase(SKU), mConsumeFinishedListener);
                }
            }));
		}
		catch (Exception e) 
		{
			ExceptionOccur("OnConsumeFinish", e);
		}
	}
	
	/**
	 * Only starts QuanoDorActivity with the sku, a true inapp extra and the payload. A missing
	 * setup is reported as OnPurchaseFinish with -1000.
	 */
	public void purchase(String SKU, String developerPayLoad) {
		LogMessage("purchase is called. product sku: " + SKU);
		
		if(mHelper == null || !mHelper.isSetupDone() )
		{
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish", new IabResult(-1000, "First Call connect function").ToJSONString());
			return;
		}

		//Start Puchase for result.
		sendRequest = true;
		final Intent intent = new Intent(UnityPlayer.currentActivity, QuanoDorActivity.class);
		intent.putExtra("sku", SKU);
		intent.putExtra("inapp", true);
		intent.putExtra("developerPayload", developerPayLoad);
		
        UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable()
        {
            public void run()
            {
            	UnityPlayer.currentActivity.startActivity(intent);
            }
        }));
    }
	
	/**
	 * A null helper throws here and takes the exception path. Both paths broadcast the finish
	 * action, and on success the purchase is added to the cache, which is created first if no
	 * inventory query has run.
	 */
	public void launchPurchaseFlow(final Activity activity, String SKU, String developerPayLoad) {
		LogMessage(String.format("launchPurchaseFlow is called. product sku: %s , developerPayLoad: %s", SKU, developerPayLoad));
		
        try {
        	mHelper.launchPurchaseFlow(activity, SKU, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
    			@Override
    			public void onIabPurchaseFinished(IabResult result, Purchase info) {
    				JSONObject json = result.ToJSONObject();
    				
    				if( result.isSuccess() )
    				{
    					try 
    					{
							json.put("purchase", info.ToJSONObject());
						} 
							catch (JSONException e) 
						{
							e.printStackTrace();
						}
    					if(inventory != null)
        				{
    						inventory.addPurchase(info);
        				}
    					else
    					{
    						inventory = new Inventory();
    						inventory.addPurchase(info);
    					}
    				} 
    				
    				// Broadcast before the game hears the result, on failure as well as success.
    				UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));
    				
    				UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish", json.toString());
    			}
    		}, developerPayLoad);
		} 
        catch (Exception e) 
        {
        	ExceptionOccur("OnPurchaseFinish", e);
        	UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));
		}
    }
	
	/**
	 * Matches purchase, but marks the request as not in-app. Results also arrive as
	 * OnPurchaseFinish.
	 */
	public void subscribe(String SKU, String developerPayLoad) 
	{
		LogMessage("subscribe is called. product sku: " + SKU);
		
		if(mHelper == null || !mHelper.isSetupDone() )
		{
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish", new IabResult(-1000, "First Call connect function").ToJSONString());
			return;
		}

		//Start Puchase for result.
		sendRequest = true;
		final Intent intent = new Intent(UnityPlayer.currentActivity, QuanoDorActivity.class);
		intent.putExtra("sku", SKU);
		intent.putExtra("inapp", false);
		intent.putExtra("developerPayload", developerPayLoad);
		
        UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable()
        {
            public void run()
            {
            	UnityPlayer.currentActivity.startActivity(intent);
            }
        }));
    }
	
	/**
	 * Mirrors launchPurchaseFlow but starts the helper's subscription flow. The cache update, the
	 * finish broadcast and the OnPurchaseFinish message are the same.
	 */
	public void launchSubscribeFlow(final Activity activity, String SKU, String developerPayLoad) {
		LogMessage(String.format("launchSubscribeFlow is called. product sku: %s , developerPayLoad: %s", SKU, developerPayLoad));
		
        try {
        	mHelper.launchSubscriptionPurchaseFlow(activity, SKU, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
    			@Override
    			public void onIabPurchaseFinished(IabResult result, Purchase info) {
    				JSONObject json = result.ToJSONObject();
    				
    				if( result.isSuccess() )
    				{
    					try 
    					{
							json.put("purchase", info.ToJSONObject());
						} 
							catch (JSONException e) 
						{
							e.printStackTrace();
						}
    					
    					if(inventory != null)
        				{
    						inventory.addPurchase(info);
        				}
    					else
    					{
    						inventory = new Inventory();
    						inventory.addPurchase(info);
    					}
    				} 
    				
    				UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));
    				
    				UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish", json.toString());
    			}
    		}, developerPayLoad);
		} 
        catch (Exception e) 
        {
        	ExceptionOccur("OnPurchaseFinish", e);
        	UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));
		}
    }
	
	/**
	 * Results arriving before connect or after dispose are only logged, because there is no helper
	 * to pass them to.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent message)
	{
		if ( mHelper != null )
		{
			mHelper.handleActivityResult(requestCode, resultCode, message);
		}
        LogMessage("activity result is handled for purchase or subscribe");
	}
	
	/**
	 * Sends the exception message as a -1008 result under the given callback name, so the game
	 * gets the same message it would on a normal finish.
	 */
	private void ExceptionOccur(String message, Exception e)
	{
		LogMessage("Exception Occur : " + e.getMessage());
		UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, message, new IabResult(-1008, e.getMessage()).ToJSONString());
	}
	
	/**
	 * Clears the shared instance and the helper, so later calls on a kept reference report -1000
	 * until connect runs again.
	 */
	public void dispose()
	{
		LogMessage("QuanoDor is disposed");
		if (mHelper != null)
		{
			mHelper.dispose();
		}
		instance = null;
		mHelper = null;
	}
	
	/**
	 * Logs only while debug is on, with a suffix marking native-side messages.
	 */
	public void LogMessage(String message)
	{
		if(isDebugEnable)
		{
			Log.d(TAG, message + " (Android Native)");
		}
	}
}
