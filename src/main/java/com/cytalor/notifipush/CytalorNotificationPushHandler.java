/*
 * Posts a custom-layout notification showing an image and two text lines. The URL constructor
 * downloads the image on an AsyncTask and posts only if it decodes, under a random id. The Bitmap
 * and resource constructors post at once under id 0. setNotification builds the RemoteViews from
 * resources looked up by name and picks the tap target: this app's launcher activity, or
 * CytalorIconPushActivity carrying the URL when isAD is set.
 */
package com.cytalor.notifipush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.cytalor.push.iconpush.CytalorIconPushActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Random;

public class CytalorNotificationPushHandler {
	/**
	 * Notification layout resource; the second and third constructors look up cytalor_notification
	 * by name.
	 */
	private int layoutid;
	private String url;
	private String title1;
	private String title2;
	private boolean canClean;	
	private Context context;
	private PendingIntent pt;
	private Bitmap bitmap;
	private boolean isAD;
	private Notification notification;
	/**
	 * Used both as the notification id and as the PendingIntent request code; it stays 0 unless
	 * startPush randomizes it.
	 */
	private int id;
	private String name;
	private String picurl;
	private NotificationManager mNotificationManager;

	public CytalorNotificationPushHandler(Context context,String name,
			String url, String pic_url, boolean isAD, boolean canClean,
			String title1, String title2, int layoutid) {
		this.context = context;
		this.name = name;
		this.url = url;
		this.picurl = pic_url;
		this.isAD = isAD;
		this.canClean = canClean;
		this.title1 = title1;
		this.title2 = title2;
		this.layoutid = layoutid;
		   // The download runs off the main thread, and startPush runs only from onPostExecute
		   // when the download succeeds.
		   new downloadPic().execute();
	}
	
	public CytalorNotificationPushHandler(Context context,
			boolean canClean,
			String title1, String title2, Bitmap bitmap) {
		this.context = context;
		this.canClean = canClean;
		this.title1 = title1;
		this.title2 = title2;		
		this.bitmap = bitmap;
		this.layoutid = context.getResources().getIdentifier("cytalor_notification", "layout", context.getPackageName());
		   if(bitmap!=null){
		setNotification("",bitmap);
		   }
	}
	
	public CytalorNotificationPushHandler(Context context,
			boolean canClean,
			String title1, String title2, int id) {
		this.context = context;
		this.canClean = canClean;
		this.title1 = title1;
		this.title2 = title2;				
		this.layoutid = context.getResources().getIdentifier("cytalor_notification", "layout", context.getPackageName());
		// decodeResource gives null for a resource that is not a decodable image, and then nothing
		// is posted.
		Bitmap bmp = BitmapFactory.decodeResource(this.context.getResources(), id);
		   if(bmp!=null){
		setNotification("",bmp);
		   }
	}
	
	private void startPush() {
		// Cancelling has an effect only if setNotification already ran on this instance, because
		// mNotificationManager is set there. nextInt(1000) yields an id from 0 to 999.
		cleanNotification();
		Random rand = new Random();
		id = rand.nextInt(1000);
		setNotification(url,bitmap);
	}

	private void cleanNotification() {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(id);
		}
	}
	
	/**
	 * Runs on the AsyncTask worker thread; any URL or IO error is logged and yields null, and then
	 * nothing is posted.
	 */
	private Bitmap downloadBitmap()
	{
		Bitmap bitmap = null;
		try {
			URL uri = new URL(picurl);
			HttpURLConnection conn = (HttpURLConnection) uri
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public void setNotification(String url,Bitmap bitmap) {
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// Uses the app's own icon from its package info and empty ticker text.
			notification = new Notification(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).applicationInfo.icon,
					"", System.currentTimeMillis());
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// FLAG_AUTO_CANCEL removes the notification when tapped; FLAG_NO_CLEAR keeps clear-all
		// from removing it.
		if (canClean) {
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		} else {
			notification.flags = Notification.FLAG_NO_CLEAR;
		}
		RemoteViews contentView = new RemoteViews(context.getPackageName(), layoutid);
		// View ids are resolved by name at runtime, so the layout must contain cytalor_image,
		// cytalor_tv_title and cytalor_tv_title1.
		contentView.setImageViewBitmap(context.getResources().getIdentifier("cytalor_image", "id",context.getPackageName()), bitmap);
		contentView.setTextViewText(context.getResources().getIdentifier("cytalor_tv_title", "id",context.getPackageName()),title1);
		contentView.setTextViewText(context.getResources().getIdentifier("cytalor_tv_title1", "id",context.getPackageName()),title2);
		
		notification.contentView = contentView;

		Intent notificationIntent = null;
			if (!isAD) {
				// Open this app's launcher activity
				notificationIntent = new Intent();
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				int pos = 0;
				PackageManager mPackageManager = context.getPackageManager();
				List<ResolveInfo> mList = mPackageManager.queryIntentActivities(
						intent, PackageManager.GET_ACTIVITIES);
				// Scans every launcher activity on the device for one in this package; if none
				// matches, pos stays 0 and the first listed activity is used.
				for (int i = 0; i < mList.size(); i++) {
					if (TextUtils.equals(context.getPackageName(),
							mList.get(i).activityInfo.packageName)) {
						pos = i;
						break;
					}
				}
				ComponentName name = new ComponentName(mList.get(pos).activityInfo.packageName, mList.get(pos).activityInfo.name);
				notificationIntent.setComponent(name);
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// RESET_TASK_IF_NEEDED with NEW_TASK brings an existing task of the app forward,
				// as a launcher tap would.
				notificationIntent
						.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
			} 
			else {
				notificationIntent = new Intent(context,
						CytalorIconPushActivity.class);
				
				notificationIntent.setAction(Intent.ACTION_MAIN);
				// The URL reaches CytalorIconPushActivity as the url extra; NEW_TASK is needed
				// because the start comes from outside an activity.
				notificationIntent.putExtra("url", url);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

		// Using id as the request code keeps PendingIntents of different notifications apart.
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same id, and notify
		// under an existing id replaces that notification.
		pt = PendingIntent.getActivity(context, id,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pt;
		mNotificationManager.notify(id, notification);
	}
	
	class downloadPic extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			return downloadBitmap();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread; a failed download leaves bitmap unchanged and posts
			// nothing.
			if (result != null) {
				bitmap = result;
				startPush();
			}
			super.onPostExecute(result);
		}
	}
	

}
