/*
 * Stand-in for the AppsFlyer tracking SDK (outside SDK; the real one calls AppsFlyer's servers).
 * It logs what it is given under the tag "AppsFlyer".
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

	private static String currencyCode;

	public static void setAppsFlyerKey(String key) {
		Log.i("AppsFlyer", "key " + key);
	}

	public static void setCurrencyCode(String code) {
		// Kept only for later event log lines here; the SDK applies it to the revenue it reports.
		currencyCode = code;
	}

	public static void sendTracking(Context context) {
		Log.i("AppsFlyer", "launch " + context.getPackageName());
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.i("AppsFlyer", "event " + eventName + "=" + eventValue + " " + currencyCode);
	}
}
