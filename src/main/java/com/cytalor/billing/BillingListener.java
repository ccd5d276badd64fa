/*
 * Callback that hands the caller a purchase's PaymentInfo together with the billing result.
 */
package com.cytalor.billing;

import com.cytalor.android.trivialdrivesample.util.IabResult;

public interface BillingListener {
	
	/**
	 * 购买结果回调函数
	 * */
	public void billingResult(PaymentInfo paymentInfo,IabResult result);
	
}
