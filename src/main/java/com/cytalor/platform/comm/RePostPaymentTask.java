/*
 * Re-sends a purchase that PostPaymentTask saved to a file, on a background thread, and tells an
 * OnPostListener whether the server took it. The constructor splits the saved text into its
 * fields. doInBackground posts those fields together with the current session's uid and token and
 * the device details. Status 200 or 201 deletes the file and reports success; any other outcome
 * keeps the file and reports failure.
 */
package com.cytalor.platform.comm;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RePostPaymentTask extends AsyncTask<Void, Void, JSONObject> {

	private String paymentInfo;
	private String skudetails;
	private String signture;
	private String backUrl;
	private Context context;
	private String appid;
	private String uid;
	private String token;

	private File file;

	private OnPostListener onPostListener;
	private Dialog dialog;
	private final String separator = "*=*";

	/**
	 * The data needs at least six fields, or indexing throws ArrayIndexOutOfBoundsException. A
	 * file saved while the game server was empty ends in "#=#", and String.split drops that
	 * trailing empty string. The result is six fields and a null backUrl.
	 */
	public RePostPaymentTask(Context context, OnPostListener onPostListener, String data, File file) {
		this.context = context;
		this.onPostListener = onPostListener;

		String[] s = data.split("#=#");
		appid = s[0];
		uid = s[1];
		token = s[2];
		paymentInfo = s[3];
		skudetails = s[4];
		signture = s[5];
		if(s.length >= 7){
			backUrl = s[6];
		}

		this.file = file;
		
		LogHelp.i("appid", appid);
		LogHelp.i("uid", uid);
		LogHelp.i("paymentInfo", paymentInfo);
		LogHelp.i("skudetails", skudetails);
		LogHelp.i("signture", signture);
		LogHelp.i("backUrl", backUrl);
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		// pay_uid and app_id come from the file, while uid and token come from the current login.
		// The purchase therefore stays tied to the user who made it.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pay_uid", uid);
		map.put("PurchaseInfo", paymentInfo);
		map.put("SkuDetails", skudetails);
		map.put("signture", signture);
		map.put("back_url", backUrl);
		map.put("uid", LoginUtil.getInstance().getUid(context));
		map.put("token", LoginUtil.getInstance().getToken(context));
		map.put("app_id", appid);
		map.put("type", String.valueOf(PreferenceHelper.getLoginType(context)));
		map.put("device_id", Tools.getDeviceID(context));
		map.put("imei", Tools.getIMEI(context));
		map.put("msisdn", Tools.getMsisdn(context));
		map.put("language", Tools.getLanguage());
		map.put("os_version", Tools.getOsVersion());

		return HttpTools.httpPost(UrlManager.getHttpPostPayment(), map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (result != null) {
			try {
				if (result.getInt("status") == 200) {
					if (file != null) {
						file.delete();
					}
					onPostListener.onPostResult(true, 1);
				} else if (result.getInt("status") == 201) {					
					if (file != null) {
						file.delete();
					}
					onPostListener.onPostResult(true, 0);
				} else {
					onPostListener.onPostResult(false,0);
				}
			} catch (JSONException e) {
				onPostListener.onPostResult(false,0);
				e.printStackTrace();
			}
		} else {
			onPostListener.onPostResult(false, 0);
		}
		super.onPostExecute(result);
	}

	public interface OnPostListener {
		public void onPostResult(boolean success, int restatus);
	}
}
