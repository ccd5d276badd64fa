/*
 * Stand-in for the Facebook SDK 3 share dialog (outside SDK). Building it throws
 * FacebookException while the Facebook app is not installed, as the share dialog needs that app.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.FacebookException;

import java.util.UUID;

public class FacebookDialog {

	private final String share;

	private FacebookDialog(String share) {
		this.share = share;
	}

	/**
	 * Only logs here. The real dialog starts the Facebook app's share activity for a result.
	 */
	public PendingCall present() {
		PendingCall call = new PendingCall();
		Log.i("Facebook", "share " + share + " as " + call.callId);
		return call;
	}

	public static class PendingCall {
		public final String callId = UUID.randomUUID().toString();
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private String name, caption, description, link, picture;

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			this.caption = caption;
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			this.description = description;
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			this.picture = picture;
			return this;
		}

		public FacebookDialog build() {
			try {
				activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new FacebookException("Facebook app is not installed");
			}
			return new FacebookDialog(link + " [" + name + ", " + caption + ", " + description + ", " + picture + "]");
		}
	}
}
