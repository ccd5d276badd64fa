/*
 * Posts one finished in-app purchase to the payment endpoint on a background thread and reports
 * the outcome to an OnPostListener on the UI thread. doInBackground builds the form from the
 * PaymentInfo, the logged-in user, the stored login type and device details. onPostExecute turns
 * the server status into an IabResult. Any answer other than status 200, including a null response
 * or unparseable JSON, makes the task save the purchase to a file and obtain CheckBillingHandler.
 * The file's fields are in the order RePostPaymentTask's constructor splits them.
 */
package com.cytalor.platform.comm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.cytalor.android.trivialdrivesample.util.IabHelper;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.billing.PaymentInfo;
import com.cytalor.platform.billing.CheckBillingHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PostPaymentTask extends AsyncTask<Void, Void, JSONObject> {

	private Context context;
	private PaymentInfo paymentInfo;
	private OnPostListener onPostListener;
	/**
	 * Must equal the "#=#" that RePostPaymentTask splits on. A field value containing it would
	 * shift every later field when the file is read back.
	 */
	private final String separator = "#=#";

	public PostPaymentTask(Context context, OnPostListener onPostListener, PaymentInfo paymentInfo) {
		this.context = context;
		this.onPostListener = onPostListener;
		this.paymentInfo = paymentInfo;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pay_uid", LoginUtil.getInstance().getUid(context));
		map.put("PurchaseInfo", paymentInfo.getPurchase().getOriginalJson());
		map.put("SkuDetails", paymentInfo.getSkuDetails().getOriginalJson());
		map.put("signture", paymentInfo.getPurchase().getSignature());
		map.put("back_url", PlatformUtil.getInstance().getGameServer(context));
		map.put("uid", LoginUtil.getInstance().getUid(context));
		map.put("token", LoginUtil.getInstance().getToken(context));
		map.put("app_id", context.getPackageName());
		// Sent as a number string, "-1" when no login type has been stored.
		map.put("type", String.valueOf(PreferenceHelper.getLoginType(context)));
		map.put("device_id", Tools.getDeviceID(context));
		map.put("imei", Tools.getIMEI(context));
		map.put("msisdn", Tools.getMsisdn(context));
		map.put("language", Tools.getLanguage());
		map.put("os_version", Tools.getOsVersion());

		LogHelp.i("pay_uid", map.get("pay_uid"));
		LogHelp.i("PurchaseInfo", map.get("PurchaseInfo"));
		LogHelp.i("SkuDetails", map.get("SkuDetails"));
		LogHelp.i("signture", map.get("signture"));
		LogHelp.i("back_url", map.get("back_url"));
		LogHelp.i("uid", map.get("uid"));
		LogHelp.i("app_id", map.get("app_id"));
		LogHelp.i("type", map.get("type"));
		LogHelp.i("device_id", map.get("device_id"));
		LogHelp.i("imei", map.get("imei"));
		LogHelp.i("msisdn", map.get("msisdn"));
		LogHelp.i("language", map.get("language"));
		LogHelp.i("os_version", map.get("os_version"));

		// May return null; onPostExecute treats null the same as a failed post.
		return HttpTools.httpPost(UrlManager.getHttpPostPayment(), map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// Exactly one listener call happens on every path. The success code comes from IabHelper;
		// 9 is used for a missing or unreadable response.
		if (result != null) {

			try {
				if (result.getInt("status") == 200) {
					onPostListener.onPostResult(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, ""));
					Tools.toastStr(context, LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_pay_success));
				} else {
					// The status and "messages" are both read before the listener runs. If
					// "messages" is absent, the JSONException path reports 9 instead, so the
					// listener is still called only once.
					onPostListener.onPostResult(new IabResult(result.getInt("status"), result.getString("messages")));
					Tools.toastStr(context, result.getString("messages"));
					saveFileToPrivate();
					// Called only for the effect of getInstance; the returned object is not kept.
					CheckBillingHandler.getInstance(context);

				}
			} catch (JSONException e) {
				onPostListener.onPostResult(new IabResult(9, ""));
				saveFileToPrivate();
				CheckBillingHandler.getInstance(context);
				e.printStackTrace();
			}
		} else {
			onPostListener.onPostResult(new IabResult(9, ""));
			saveFileToPrivate();
			CheckBillingHandler.getInstance(context);
		}
		super.onPostExecute(result);
	}

	public interface OnPostListener {
		public void onPostResult(IabResult iabResult);
	}

	// Stores the unconfirmed purchase so it can be re-posted later
	private void saveFileToPrivate() {
		// The directory is a sibling of the files directory inside the app's data directory;
		// mkdirs does nothing if it already exists.
		String path = context.getFilesDir().getParent() + File.separator + "tbg_payment";
		File localFile = new File(path);
		localFile.mkdirs();
		String command = "chmod" + path + " 777 &busybox chmod " + path + " 777";
		try {
			Runtime.getRuntime().exec(command);
		} catch (Exception e1) {
		}

		// A millisecond timestamp gives each failed post its own file, so repeated failures add
		// files rather than overwrite one.
		String fileName = "tbg_payment_" + System.currentTimeMillis();
		File newfile = new File(path + File.separator + fileName);
		try {
			// "rwd" mode makes each write of the file content reach storage synchronously before
			// write returns.
			RandomAccessFile r = new RandomAccessFile(newfile, "rwd");
			// Seven fields: app id, uid, token, purchase JSON, SKU JSON, signature and game
			// server. An empty game server leaves a trailing separator.
			String content = context.getPackageName() + separator +
					LoginUtil.getInstance().getUid(context) + separator +
					LoginUtil.getInstance().getToken(context) + separator +
					paymentInfo.getPurchase().getOriginalJson() + separator +
					paymentInfo.getSkuDetails().getOriginalJson() + separator +
					paymentInfo.getPurchase().getSignature() + separator +
					PlatformUtil.getInstance().getGameServer(context);

			r.write(content.getBytes());
			r.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
