/*
 * Holds the SkuDetails reference it was given, and getSkuDetails returns that same object.
 */
package com.cytalor.platform.bean;

import com.cytalor.android.trivialdrivesample.util.SkuDetails;

/**
 * A product of the payment list, as SkuDetailComparator sorts them.
 */
public class PayInfo {

	private SkuDetails skuDetails;

	public PayInfo(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	public SkuDetails getSkuDetails() {
		return skuDetails;
	}
}
