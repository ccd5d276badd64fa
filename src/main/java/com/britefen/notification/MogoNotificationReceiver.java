/*
 * Receives the broadcast from MogoNotificationManager's alarm PendingIntent and hands its id extra
 * to show, using 0 when the extra is absent.
 */
package com.britefen.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Woken by a notice's alarm: posts that notice.
 */
public class MogoNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MogoNotificationManager.show(context, intent.getIntExtra("id", 0));
	}
}
