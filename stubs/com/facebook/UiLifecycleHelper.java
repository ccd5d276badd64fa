/*
 * Stand-in for the Facebook SDK 3 lifecycle helper (outside SDK). It logs the dialog calls it is
 * asked to track.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	public UiLifecycleHelper(Activity activity, Object statusCallback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		Log.i("Facebook", "tracking " + pendingCall.callId);
	}
}
