/*
 * Stores notice settings in the mogo_notification preferences and turns them into alarms. Unity's
 * setup calls only write preferences. onSetupDone reads them and arms AlarmManager, and
 * stopNotification cancels both the alarms and the posted notices. MogoNotificationReceiver calls
 * show when an alarm fires. Because the settings stay in preferences, stop and onSetupDone can
 * alternate any number of times.
 */
package com.britefen.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.britefen.burningblade.R;

import java.util.Calendar;

/**
 * Local notifications that Unity sets up. They are kept in preferences, armed as alarms when the
 * game goes to the background and disarmed when it comes back.
 * Notice ids, as updateConfig takes them: 1 is the daily notice, 2 the energy-full notice.
 */
public class MogoNotificationManager {

	public static final int ID_DAILY = 1;
	public static final int ID_ENERGY = 2;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("mogo_notification", Context.MODE_PRIVATE);
	}

	/** Keeps the daily notice, shown every day at time (hour and minute, such as 20:30). */
	public static void setupDailyNotification(Context context, String time, String time_type, String head,
			String title, String banner, String msg) {
		// commit writes synchronously, so an onSetupDone right after sees these values.
		prefs(context).edit().putString("daily_time", time).putString("daily_time_type", time_type)
				.putString("daily_head", head).putString("daily_title", title).putString("daily_banner", banner)
				.putString("daily_msg", msg).commit();
	}

	/** Keeps the energy-full notice, due tick_count seconds from now. */
	public static void addEnergyFullNotification(Context context, long tick_count) {
		// Stored as an absolute wall-clock time: tick_count 3600 gives now plus 3,600,000 ms.
		prefs(context).edit().putLong("energy_at", System.currentTimeMillis() + tick_count * 1000).commit();
	}

	/** flag 1 turns notice id off, 0 turns it on again. */
	public static void updateConfig(Context context, int id, int flag) {
		// Any flag other than 1 turns the notice on; show checks this key again when the alarm
		// fires.
		prefs(context).edit().putBoolean("off_" + id, flag == 1).commit();
	}

	/** Arms the alarms of the notices that are set up and on. */
	public static void onSetupDone(Context context, String reserved) {
		SharedPreferences p = prefs(context);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		String time = p.getString("daily_time", null);
		if (time != null && !p.getBoolean("off_" + ID_DAILY, false)) {
			// A time of 20:30 splits into 20 and 30, giving today at 20:30:00.000, or tomorrow if
			// that moment has passed; the alarm then repeats daily.
			String[] hm = time.split(":");
			Calendar at = Calendar.getInstance();
			at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0].trim()));
			at.set(Calendar.MINUTE, Integer.parseInt(hm[1].trim()));
			at.set(Calendar.SECOND, 0);
			at.set(Calendar.MILLISECOND, 0);
			if (at.getTimeInMillis() <= System.currentTimeMillis()) {
				at.add(Calendar.DAY_OF_MONTH, 1);
			}
			am.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					alarm(context, ID_DAILY));
		}
		long energyAt = p.getLong("energy_at", 0);
		// An energy time already past, or never set (0), arms nothing.
		if (energyAt > System.currentTimeMillis() && !p.getBoolean("off_" + ID_ENERGY, false)) {
			am.set(AlarmManager.RTC_WAKEUP, energyAt, alarm(context, ID_ENERGY));
		}
	}

	/** Disarms the alarms and clears the notices shown. */
	public static void stopNotification(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Preferences are left as they are, so a later onSetupDone arms the same notices again.
		for (int id : new int[] { ID_DAILY, ID_ENERGY }) {
			am.cancel(alarm(context, id));
			nm.cancel(id);
		}
	}

	/**
	 * The notice id is the request code, so each notice has its own PendingIntent. Arming again
	 * replaces the earlier one, and cancel finds it by the same id.
	 */
	private static PendingIntent alarm(Context context, int id) {
		Intent intent = new Intent(context, MogoNotificationReceiver.class).putExtra("id", id);
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** Posts notice id with the app icon; a notice turned off meanwhile is not shown. */
	static void show(Context context, int id) {
		SharedPreferences p = prefs(context);
		if (p.getBoolean("off_" + id, false)) {
			return;
		}
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id,
						context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
						PendingIntent.FLAG_UPDATE_CURRENT));
		// Any id other than ID_DAILY gets the energy text, including the 0 the receiver passes
		// when the extra is missing.
		if (id == ID_DAILY) {
			builder.setTicker(p.getString("daily_head", "")).setContentTitle(p.getString("daily_title", ""))
					.setSubText(p.getString("daily_banner", "")).setContentText(p.getString("daily_msg", ""));
		} else {
			builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
					.setContentText(context.getString(R.string.mogo_energy_full));
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
	}
}
