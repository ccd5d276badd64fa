/*
 * Wraps the in-app billing service in steps that must come in order. startSetup binds and checks
 * support, and only on success keeps the service that launchPurchaseFlow, queryInventoryAsync and
 * consumeAsync use. A purchase opens a store screen, and the owning activity must pass that
 * screen's answer to handleActivityResult, which matches it by the saved request code and
 * listener. Inventory and consume calls run on a new thread and post their results to the main
 * looper through mHandler. dispose unbinds and forgets all of it.
 */
package com.cytalor.android.trivialdrivesample.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3) for one context. Results come
 * back to the listeners on the main thread. The purchase signature is not checked here: the
 * platform server checks the signature that PostPaymentTask posts.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final String ITEM_TYPE_INAPP = "inapp";

	private static final String TAG = "IabHelper";

	private Context mContext;
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is preferred over an activity, so the binding does not belong to
		// one screen; the key argument is not kept.
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Setup ends here when the bind succeeds. Billing counts as supported only when
		// isBillingSupported answers 0 for API version 3 in-app items, and only then is mService
		// kept.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				IInAppBillingService s = IInAppBillingService.Stub.asInterface(service);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (s != null) {
						response = s.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (Exception e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				if (response == BILLING_RESPONSE_RESULT_OK) {
					mService = s;
				}
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Billing service unavailable on device."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binding is tried only if some service answers the intent. With no such service, or a
		// failed bind, the listener hears code 3 at once, and mServiceConn is cleared so that
		// dispose does not unbind.
		boolean bound = !mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				&& mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		if (!bound) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Null until setup succeeds, and null again after a disconnect or dispose.
	 */
	public IInAppBillingService getService() {
		return mService;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		int response;
		try {
			// A null mService, as before a successful setup, throws here and is reported to the
			// listener as error 6.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Saved only when the store screen is really shown; handleActivityResult needs
				// both values to accept the answer.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			logDebug("launchPurchaseFlow: " + e);
			response = BILLING_RESPONSE_RESULT_ERROR;
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
	}

	/**
	 * Turns the store's answer to launchPurchaseFlow into a result and a purchase. A cancelled
	 * screen that gives no response code counts as cancelled by the user.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False tells the caller this result is not a billing answer: either the request code
		// differs or no purchase is pending.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before reporting, so a second result with the same code returns false instead of
		// reporting twice.
		mPurchaseListener = null;
		// No data gives 6, data without a RESPONSE_CODE counts as 0, and otherwise the store's
		// number is taken as it is.
		int response = BILLING_RESPONSE_RESULT_ERROR;
		if (data != null) {
			Object code = data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE");
			response = code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
		}
		// RESULT_OK with code 0 parses the purchase; purchase JSON that fails to parse is reported
		// as error 6 with no purchase.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
						data.getStringExtra("INAPP_DATA_SIGNATURE"));
				listener.onIabPurchaseFinished(new IabResult(response, "Success"), purchase);
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
			}
			return true;
		}
		if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		// Read once on the calling thread; a null service makes the worker throw, and that is
		// reported as error 6.
		final IInAppBillingService service = mService;
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					String continueToken = null;
					// Pages through owned purchases, since each call may return a continuation
					// token; the loop stops on a non-zero code or on an empty or missing token.
					do {
						Bundle owned = service.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
						response = owned.getInt("RESPONSE_CODE");
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						for (int i = 0; data != null && i < data.size(); i++) {
							Purchase p = new Purchase(data.get(i), signatures.get(i));
							// Keyed by sku, so a later entry for the same sku replaces an earlier
							// one.
							inv.mPurchaseMap.put(p.getSku(), p);
						}
						continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
					} while (response == BILLING_RESPONSE_RESULT_OK && continueToken != null && continueToken.length() > 0);
				} catch (JSONException e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				} catch (Exception e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Inventory refresh successful." : "Error refreshing inventory.");
				// The listener always runs on the main looper, although the query ran on the
				// worker thread.
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IInAppBillingService service = mService;
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					// Consumes by purchase token; any exception, including one from a null
					// service, becomes code 6.
					response = service.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				} catch (Exception e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
						? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Unbinding a connection the context does not know throws IllegalArgumentException, which is
	 * only logged. The fields are cleared either way, so later calls report error 6 until
	 * startSetup runs again.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			try {
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				logDebug("dispose: " + e);
			}
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
