/*
 * Forwards notice broadcasts for this package to a listener as an integer status. Registration
 * happens in the constructor, as not exported on Android 13 and later, and onDestory must be
 * called once to unregister.
 */
package com.cytalor.platform.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class NoticeReceiver extends BroadcastReceiver {

	private Context context;
	private NoticeListener noticeListener;
	

	public NoticeReceiver(Context context,NoticeListener noticeListener) {
		this.context = context;
		this.noticeListener = noticeListener;
		RegisterReceiver();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without a status extra is reported as -1. The listener is called
		// unconditionally, so it must not be null.
		noticeListener.noticeResult(intent.getIntExtra("status", -1));
		
	}
	

	public void onDestory() {
		context.unregisterReceiver(this);
	}

	private void RegisterReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(context.getPackageName()+Constants.NOTICE_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, filter);
		}
	}

	
	public interface NoticeListener{
		
		void noticeResult(int status);
	}
	
}
