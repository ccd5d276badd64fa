/*
 * Stand-in for Google Analytics v3's EasyTracker (outside SDK; the real one sends hits to
 * Google's servers). It logs each hit it is sent under the tag "Analytics".
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class EasyTracker {

	private static EasyTracker instance;

	/**
	 * The context is ignored here. The real EasyTracker reads its settings from the app's
	 * resources through it.
	 */
	public static EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.i("Analytics", "start " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.i("Analytics", "stop " + activity.getClass().getName());
	}

	public void send(Map<String, String> hit) {
		Log.i("Analytics", "hit " + new TreeMap<String, String>(hit));
	}
}
