/*
 * queryInventoryAsync fills the package-visible map directly, one purchase per sku; getPurchase
 * gives null for a sku that is not owned.
 */
package com.cytalor.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store says this user owns, by sku.
 */
public class Inventory {

	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
