package com.cytalor.push.comm;

import android.content.Context;

import com.cytalor.notifipush.CytalorNotificationPushHandler;
import com.cytalor.platform.comm.HttpTask;
import com.cytalor.platform.comm.HttpTools;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the platform for this account's notices and shows each as a notification.
 */
public class NotificationUtils {

	private static NotificationUtils instance;

	public static NotificationUtils getInstance() {
		if (instance == null) {
			instance = new NotificationUtils();
		}
		return instance;
	}

	public void startNotificationService(final Context context) {
		new HttpTask(context, new HttpTask.OnTaskListener() {
			@Override
			public JSONObject onBackground() {
				return HttpTools.httpPost(UrlManager.getHttpPush(), Tools.identityParams(context));
			}

			@Override
			public void onResult(JSONObject result) {
				try {
					if (result == null || result.getInt("status") != 200) {
						return;
					}
					int layoutId = context.getResources().getIdentifier("cytalor_notification", "layout",
							context.getPackageName());
					JSONArray notices = result.getJSONArray("data");
					for (int i = 0; i < notices.length(); i++) {
						JSONObject n = notices.getJSONObject(i);
						new CytalorNotificationPushHandler(context, n.getString("name"), n.getString("url"),
								UrlManager.getHost() + n.getString("pic_url"), n.getBoolean("is_ad"),
								n.getBoolean("can_clean"), n.getString("title1"), n.getString("title2"), layoutId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).execute();
	}
}
