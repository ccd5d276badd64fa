/*
 * Stand-in for the WeChat SDK's factory (outside SDK, not on this machine). The handle it makes
 * logs what it is given. The supported API level is 0 while the WeChat app is not installed;
 * with it installed, the level is the one that shares to the timeline.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class WXAPIFactory {

	private static final String TAG = "WXAPI";

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				Log.i(TAG, "registerApp " + id);
				return true;
			}

			public int getWXAppSupportAPI() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return 0x21020001;
				} catch (PackageManager.NameNotFoundException e) {
					return 0;
				}
			}

			// Returns true without starting WeChat. Unlike the real handle, a message whose media
			// is not a WXImageObject throws ClassCastException here.
			public boolean sendReq(SendMessageToWX.Req req) {
				Log.i(TAG, "sendReq " + req.transaction + " scene " + req.scene + " image "
						+ ((WXImageObject) req.message.mediaObject).imagePath);
				return true;
			}
		};
	}
}
