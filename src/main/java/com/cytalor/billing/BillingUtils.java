/*
 * Wraps an IabHelper to run single-item in-app purchases and price lookups. Construction starts
 * helper setup asynchronously, and only when setup succeeds are iap_is_ok set and the raw billing
 * service fetched, so toBilling and getPrice fail until then. A successful purchase is reported to
 * the stored BillingListener and then consumed. If the item is already owned, the inventory is
 * queried, the owned copy is consumed, and the consume callback launches the purchase again.
 * commodityId, billingListener and isQueryInventoryAsync are shared state linking these callbacks,
 * so one purchase should run at a time.
 */
package com.cytalor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.cytalor.android.trivialdrivesample.util.IabHelper;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Inventory;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.android.trivialdrivesample.util.SkuDetails;

import java.util.ArrayList;

public class BillingUtils {

	/**
	 * Item id of the current purchase; the callbacks compare or look up against it, and each
	 * toBilling call overwrites it.
	 */
	private String commodityId;
	private IabHelper mHelper;
	private Context context;
	private IInAppBillingService billingservice;
	/**
	 * Set only by the setup callback on success; it gates toBilling.
	 */
	private boolean iap_is_ok = false;
	public static final int RC_REQUEST = 10001;
	private BillingListener billingListener;
	/**
	 * True only between consuming an already-owned item and the retry this triggers in
	 * mConsumeFinishedListener.
	 */
	private boolean isQueryInventoryAsync = false;

	public BillingUtils(Context context) {
		this.context = context;
		initHelper();
	}

	public void initHelper() {
		mHelper = new IabHelper(context, "");
		mHelper.enableDebugLogging(false);
		// Setup finishes asynchronously, so iap_is_ok stays false and billingservice stays null
		// until this runs; the mHelper null check covers an onDestory that happened first.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess() || mHelper == null) {
					return;
				} else {
					iap_is_ok = true;
					getService();
				}
			}
		});
	}

	public IabHelper getIabHelper() {
		return mHelper;
	}

	public void getService() {
		// Fetches the service once; later calls keep the first reference.
		if (mHelper != null && billingservice == null) {
			billingservice = mHelper.getService();
		}
	}

	public boolean isInitService() {
		if (billingservice != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns whether the purchase flow was started; context must be an Activity or the cast
	 * fails. When billing is unavailable a toast shows the preference text and the listener is
	 * never called.
	 */
	public boolean toBilling(String iapItemId, BillingListener billingListener) {
		this.commodityId = iapItemId;
		this.billingListener = billingListener;
		if (iap_is_ok) {

			mHelper.launchPurchaseFlow((Activity) context, iapItemId,
					RC_REQUEST, mPurchaseFinishedListener);
		} else {
			Toast.makeText(context, getGooglePlayUnavailable(context),
					Toast.LENGTH_SHORT).show();
		}
		return iap_is_ok;
	}

	public void getPrice(ArrayList<String> productIds,
			GetSkuListener getSkuListener) {
		if (billingservice != null) {
			Bundle skusBundle = new Bundle();
			skusBundle.putStringArrayList("ITEM_ID_LIST", productIds);
			try {
				// Synchronous service call with API version 3 and item type inapp; each
				// DETAILS_LIST entry is a JSON string parsed into SkuDetails. No service, a null
				// list or a RemoteException all report (null, false).
				Bundle skuDetails = billingservice.getSkuDetails(3,
						context.getPackageName(), "inapp", skusBundle);
				ArrayList<String> responseList = skuDetails
						.getStringArrayList("DETAILS_LIST");
				if (responseList == null)
					getSkuListener.getSkuDetail(null, false);
				else {
					ArrayList<SkuDetails> skuList = new ArrayList<SkuDetails>();
					for (String thisResponse : responseList) {
						SkuDetails d = new SkuDetails(thisResponse);
						skuList.add(d);
					}

					getSkuListener.getSkuDetail(skuList, true);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				getSkuListener.getSkuDetail(null, false);
			}
		} else {
			getSkuListener.getSkuDetail(null, false);
		}
	}

	/**
	 * Response code that sends a failed purchase down the consume-and-retry path instead of to the
	 * listener.
	 */
	private static final int BILLING_RESPONSE_RESULT_ALREADY_OWNED = 7;

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("Billing", "Purchase finished: " + result + ", purchase: "
					+ purchase);
			PaymentInfo paymentInfo = new PaymentInfo();
			if (result.isFailure()) {
				// An already owned item is consumed first, then the purchase is retried
				if (result.getResponse() == BILLING_RESPONSE_RESULT_ALREADY_OWNED) {
					mHelper.queryInventoryAsync(false,
							mQueryInventoryFinishedListener);
				} else {
					// Other failures reach the listener with a PaymentInfo whose purchase is
					// unset.
					billingListener.billingResult(paymentInfo, result);
				}
				return;
			}
			// A success for a different SKU is neither reported nor consumed. The listener is told
			// before consumption starts, so it sees the purchase whatever the consume outcome.
			if (purchase.getSku().equals(commodityId)) {
				paymentInfo.setPurchase(purchase);
				billingListener.billingResult(paymentInfo, result);
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.i("Billing", "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);
			// After a normal purchase the flag is false and nothing more happens; after an
			// already-owned item is consumed, the purchase is relaunched with the stored id and
			// listener, whatever the consume result.
			if (isQueryInventoryAsync) {
				isQueryInventoryAsync = false;
				toBilling(commodityId, billingListener);
			}
		}
	};

	IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			// A query failure or a missing owned item only shows a toast; the listener is not
			// called, so the caller gets no result in these cases.
			if (!result.isSuccess()) {
				Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			Purchase ownedPurchase = inv.getPurchase(commodityId);
			if ((ownedPurchase != null)
					&& (verifyDeveloperPayload(ownedPurchase))) {
				Log.i("Billing", "We have item. Consuming it." + ownedPurchase);
				// Set before consuming so the consume callback knows to retry the purchase.
				isQueryInventoryAsync = true;
				mHelper.consumeAsync(inv.getPurchase(commodityId),
						mConsumeFinishedListener);
				return;
			} else {
				Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT)
						.show();
				return;
			}
		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}

	void complain(String message) {
		alert("Error: " + message);
	}

	/**
	 * Modal dialog whose single OK button just dismisses it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	private void showMessage(String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("Ok", null).show();
	}

	/**
	 * After this, purchases must not be started: iap_is_ok stays true while mHelper is null.
	 */
	public void onDestory() {
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;

	}

	/**
	 * Same effect as onDestory.
	 */
	public void onDestorySingle() {
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

	private Dialog LoadingDialog(Context context) {
		return ProgressDialog.show(context, "",
				getProcessingOrder(context), true);
	}

	private String getProcessingOrder(Context mContext) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// Both texts come from default shared preferences, falling back to built-in English
		// strings when the key is absent.
		return sharedPreferences.getString("tb_processing_order",
				"Please wait a monment, we are processing your order.");
	}

	private String getGooglePlayUnavailable(Context mContext) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		return sharedPreferences.getString(
				"tb_billing_unavailable", "Billing Unavailable");
	}

}
