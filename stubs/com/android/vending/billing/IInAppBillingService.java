// Stand-in for the Play Store's billing interface (API v3), with a Stub for a service in this process.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
	
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
	
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
	
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		public static IInAppBillingService asInterface(IBinder obj)
		{
			// A plain cast here; the AIDL-generated Stub returns a Proxy for a binder from another
			// process.
			return (IInAppBillingService) obj;
		}
	}
}
