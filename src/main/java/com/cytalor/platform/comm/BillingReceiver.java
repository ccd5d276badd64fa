/*
 * Relays billing results that are broadcast inside the app to a listener. The constructor
 * registers the receiver for the package-specific billing action, and onReceive unpacks the
 * payment info and result, normalizes the SKU price and calls back. onDestory must be called once
 * to unregister.
 */
package com.cytalor.platform.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.billing.PaymentInfo;

public class BillingReceiver extends BroadcastReceiver {

	private Context context;
	private BillingResultListener billingResultListener;
	

	public BillingReceiver(Context context,BillingResultListener billingResultListener) {
		this.context = context;
		this.billingResultListener = billingResultListener;
		RegisterReceiver();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PaymentInfo paymentInfo = (PaymentInfo)intent.getSerializableExtra("paymentInfo");
		IabResult result = (IabResult)intent.getSerializableExtra("IabResult");
		
		if(paymentInfo!=null && paymentInfo.getSkuDetails() !=null ){
			// The price string goes through Tools.resetPrice before the listener sees it. When the
			// payment info or its SKU details are missing, this step is skipped and they are
			// passed on unchanged.
			paymentInfo.getSkuDetails().setPrice(Tools.resetPrice( paymentInfo.getSkuDetails().getPrice()));
		}
		
		billingResultListener.billingResult(paymentInfo,result);
		
	}
	

	public void onDestory() {
		context.unregisterReceiver(this);
	}

	private void RegisterReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(context.getPackageName()+Constants.BILLING_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, filter);
		}
	}

	public interface BillingResultListener{
		
		void billingResult(PaymentInfo paymentInfo,IabResult result);
	}
	
}
