/*
 * Stand-in for the Facebook SDK 3 app events logger (outside SDK; the real one calls Facebook's
 * servers). It logs what it is given.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
		Log.i("Facebook", "activateApp " + applicationId);
	}
}
