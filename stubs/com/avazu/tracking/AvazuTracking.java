/*
 * Stand-in for the Avazu tracking SDK (outside SDK; the real one calls Avazu's servers). It logs
 * what it is given.
 */
package com.avazu.tracking;

import android.content.Context;
import android.util.Log;

public class AvazuTracking {

	private static AvazuTracking instance;

	public static AvazuTracking getInstance(Context context) {
		if (instance == null) {
			instance = new AvazuTracking();
		}
		return instance;
	}

	public void reportAppDownloadGoal(String packageName, int value) {
		Log.i("Avazu", "download goal " + packageName + " " + value);
	}
}
