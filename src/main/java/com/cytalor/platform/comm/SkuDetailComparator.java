/*
 * Sorts PayInfo entries by price in micros, cheapest first, treating an empty price as 0; for
 * example, 990000 sorts before 1990000.
 */
package com.cytalor.platform.comm;

import android.text.TextUtils;

import com.cytalor.platform.bean.PayInfo;

import java.util.Comparator;

public class SkuDetailComparator implements Comparator<PayInfo> {

	@Override
	public int compare(PayInfo lhs, PayInfo rhs) {
		long lh = Long.parseLong(TextUtils.isEmpty(lhs.getSkuDetails().getPrice_amount_micros()) ? "0" : lhs.getSkuDetails().getPrice_amount_micros());
		long rh = Long.parseLong(TextUtils.isEmpty(rhs.getSkuDetails().getPrice_amount_micros()) ? "0" : rhs.getSkuDetails().getPrice_amount_micros());
		return rh < lh ? 1 : (rh > lh ? -1 : 0);
	}
}
