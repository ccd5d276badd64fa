/*
 * Tests of the game's notifications: account notices from the server shown after login, a notice
 * posted from an app picture, and the daily and energy notices that MainActivity schedules with
 * AlarmManager when paused. setUp and tearDown bracket each test with Harness.begin and
 * Harness.end, begin giving the test server. startGame builds MainActivity and keeps its
 * NotificationManager and AlarmManager for the shadow checks. fire runs one scheduled alarm and
 * then drains the main looper so the notification it posts is visible. text inflates a
 * notification's RemoteViews into a throwaway FrameLayout and reads a TextView found by resource
 * name.
 */
package com.cytalor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.britefen.Harness;
import com.britefen.burningblade.MainActivity;
import com.britefen.burningblade.R;
import com.cytalor.notifipush.CytalorNotificationPushHandler;
import com.cytalor.platform.comm.PlatformServer;
import com.cytalor.push.iconpush.CytalorIconPushActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Uses the Robolectric runner directly, without GameCase, since each test obtains its own game.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private PlatformServer server;
	/**
	 * Set by startGame; the login test fills nm itself from Harness.game().
	 */
	private NotificationManager nm;
	private AlarmManager am;

	@Before
	public void setUp() throws Exception {
		server = Harness.begin();
	}

	@After
	public void tearDown() {
		Harness.end();
	}

	private ActivityController<MainActivity> startGame() {
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
		nm = (NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE);
		am = (AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE);
		return game;
	}

	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		shadowOf(am).fireAlarm(alarm);
		// Idling lets work the alarm posts to the main thread finish before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Context context, Notification n, String id) {
		FrameLayout parent = new FrameLayout(context);
		// The id is looked up by name in the app's package, so the notification layout must define
		// cytalor_tv_title and cytalor_tv_title1.
		return ((TextView) n.contentView.apply(context, parent)
				.findViewById(context.getResources().getIdentifier(id, "id", context.getPackageName()))).getText().toString();
	}

	@Test
	public void noticesOfTheAccountAreShownAfterLogin() throws Exception {
		MainActivity game = Harness.game();
		nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		JSONObject account = server.register("kim", "pw");
		String sale = "http://" + server.getHost() + "/sale";
		server.addNotice(account.getString("uid"), "gift", "", false, true, "Welcome", "Your gift is ready");
		server.addNotice(account.getString("uid"), "sale", sale, true, false, "Sale", "Half price today");
		// A notice for another uid, which must not appear: exactly two notifications are expected.
		server.addNotice("99999", "other", "", false, true, "Not yours", "");
		Harness.loginByPage(game, account);
		Harness.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2);

		List<String> titles = new ArrayList<String>();
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			titles.add(text(game, n, "cytalor_tv_title") + "/" + text(game, n, "cytalor_tv_title1"));
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			// The non-clearable notice is the sale: it opens CytalorIconPushActivity, whose
			// WebView loads the sale URL, while the clearable one opens MainActivity.
			if ((n.flags & Notification.FLAG_NO_CLEAR) != 0) {
				assertEquals(CytalorIconPushActivity.class.getName(), open.getComponent().getClassName());
				CytalorIconPushActivity ad = Harness.start(CytalorIconPushActivity.class, open);
				assertEquals(sale, shadowOf(Harness.webView(ad)).getLastLoadedUrl());
			} else {
				assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
			}
		}
		assertTrue(titles.toString(), titles.contains("Welcome/Your gift is ready") && titles.contains("Sale/Half price today"));
		// a notice from a picture in the app shows in the same layout
		nm.cancelAll();
		// The constructor posts the notification itself, under id 0.
		new CytalorNotificationPushHandler(game, true, "Gift", "Open the game", R.drawable.icon);
		Notification own = shadowOf(nm).getNotification(0);
		assertEquals("Gift/Open the game", text(game, own, "cytalor_tv_title") + "/" + text(game, own, "cytalor_tv_title1"));
	}

	@Test
	public void dailyNoticeFiresAtItsTimeWhileTheGameIsAway() {
		ActivityController<MainActivity> game = startGame();
		Calendar at = Calendar.getInstance();
		// Two hours on with seconds and milliseconds zeroed, because the "H:M" string passed below
		// carries neither and the trigger must match exactly.
		at.add(Calendar.HOUR_OF_DAY, 2);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		// The minute is not zero-padded: at 13:05 now the string is "15:5" and the alarm must
		// trigger at 15:05:00.000.
		game.get().setupDailyNotification(at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE), "1", "Head",
				"Dinner", "Banner", "Come and eat");
		// The alarm exists only once the game is paused.
		game.pause();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);
		// Repeats once a day.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		fire(alarm);
		// The daily notice has id 1 and takes its title and text from the fourth and sixth
		// arguments.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Dinner", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come and eat", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(game.get().getApplicationInfo().icon, n.getSmallIcon().getResId());

		// Resuming removes the posted notice and every scheduled alarm.
		game.resume();
		assertNull(shadowOf(nm).getNotification(1));
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void turnedOffNoticesStayQuietUntilTurnedOnAgain() {
		ActivityController<MainActivity> game = startGame();
		game.get().setupDailyNotification("8:00", "1", "Head", "Breakfast", "Banner", "Eat");
		game.get().addNotification(60);
		game.get().cancelRecord(1);
		// With both records off, pausing schedules nothing, though a daily and an energy notice
		// were both set up.
		game.get().cancelRecord(2);
		game.pause();
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		game.resume();
		// Turning on record 2 alone yields exactly one alarm, so record 1 stays off.
		game.get().addRecord(2);
		game.pause();
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void energyNoticeFiresAfterItsSeconds() {
		ActivityController<MainActivity> game = startGame();
		long now = System.currentTimeMillis();
		game.get().addNotification(90);
		// Here the alarm is scheduled by onSetupNotificationDone, without pausing the game.
		game.get().onSetupNotificationDone("");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		// 90 seconds is 90000 ms; the bounds allow for time spent between reading now and the call
		// returning.
		assertTrue(alarm.triggerAtTime >= now + 90000 && alarm.triggerAtTime <= System.currentTimeMillis() + 90000);
		fire(alarm);
		// The energy notice has id 2 and the text of the string resource mogo_energy_full.
		assertEquals(game.get().getString(R.string.mogo_energy_full),
				shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TEXT));
	}
}
