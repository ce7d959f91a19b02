/*
 * Keeps purchases and product details in two maps keyed by SKU, so a later entry with the same SKU
 * replaces an earlier one. The list getters return new lists in HashMap order, which is not fixed.
 */
package com.quanodor.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	
	public List<SkuDetails> getAllProducts()
	{
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}
	
	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
	
	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}
	
	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}
	
	public void addPurchase(Purchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
	
	public void erasePurchase(String sku)
	{
		mPurchaseMap.remove(sku);
	}
	
	void addSkuDetails(SkuDetails details)
	{
		mSkuMap.put(details.mSku, details);
	}
}
