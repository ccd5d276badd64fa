/*
 * Stand-in for the Facebook SDK 3 lifecycle helper (outside SDK). It logs the dialog calls it is
 * asked to track, and their end when the share dialog's result comes back.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Object statusCallback) {
	}

	/**
	 * Empty in this stub, unlike the real helper, which restores a pending dialog call from the
	 * saved state.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
		Log.i("Facebook", "tracking " + pendingCall.callId);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (pendingCall != null) {
			Log.i("Facebook", "completed " + pendingCall.callId + " with " + resultCode);
			pendingCall = null;
		}
	}

	public void onDestroy() {
		pendingCall = null;
	}
}
