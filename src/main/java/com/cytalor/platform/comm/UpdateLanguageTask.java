/*
 * Fetches language strings from the language endpoint in the background, sending the same session
 * and device fields as the payment posts. On status 200 it stores the "pay" object from "data"
 * through LanguageUtil.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateLanguageTask extends AsyncTask<Void, Void, JSONObject> {

	private Context context;
	public UpdateLanguageTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected JSONObject doInBackground(final Void... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", LoginUtil.getInstance().getUid(context));
		map.put("token", LoginUtil.getInstance().getToken(context));
		map.put("app_id", context.getPackageName());
		map.put("type", String.valueOf(PreferenceHelper.getLoginType(context)));
		map.put("device_id", Tools.getDeviceID(context));
		map.put("imei", Tools.getIMEI(context));
		map.put("msisdn", Tools.getMsisdn(context));
		map.put("language", Tools.getLanguage());
		map.put("os_version", Tools.getOsVersion());

		return HttpTools.httpPost(UrlManager.getHttpLanguage(), map);
	}
	
	/**
	 * A null result, any other status, or a missing "data" or "pay" object leaves the stored
	 * language unchanged; the JSONException is only printed.
	 */
	protected void onPostExecute(final JSONObject result) {	
		try {
			if (result != null && result.getInt("status") == 200) {
				JSONObject data = result.getJSONObject("data");
				JSONObject lang = data.getJSONObject("pay");
				LanguageUtil.setLanguageJson(context, lang);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.onPostExecute(result);
	}
	
}
