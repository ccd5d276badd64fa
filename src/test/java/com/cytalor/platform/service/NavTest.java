/*
 * Tests of the floating navigation button and its panel, which NavService builds after a page
 * login. setUp logs in and puts MainActivity at the top of the only running task. startNav creates
 * a service and waits until MyWindowManager holds the button. pictureRequests counts the picture
 * downloads the test server logs, so tests compare running totals across service restarts (six per
 * full download). Each test restarting the service calls onDestroy first, and tearDown destroys
 * the last one.
 */
package com.cytalor.platform.service;

import static com.britefen.Harness.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.britefen.GameCase;
import com.britefen.Harness;
import com.britefen.burningblade.MainActivity;
import com.cytalor.platform.TabActivity;
import com.cytalor.platform.bean.NavInfo;
import com.cytalor.platform.comm.PlatformServer;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.view.NavButtonView;
import com.cytalor.platform.view.NavigationItemView;
import com.cytalor.platform.view.NavigationView;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class NavTest extends GameCase {

	/**
	 * The most recently created service, or null when a test never started one; tearDown destroys
	 * only this one.
	 */
	private NavService service;

	@Before
	public void setUp() throws Exception {
		Harness.loginByPage(game, server.register("hana", "pw"));
		// A single running task whose top activity is the game's MainActivity, set on the shadow
		// ActivityManager.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(game, MainActivity.class);
		shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.onDestroy();
		}
	}

	private NavButtonView startNav() throws Exception {
		service = Robolectric.buildService(NavService.class).create().get();
		// The button is made asynchronously, so the wait ends only once MyWindowManager holds it.
		Harness.waitFor(() -> MyWindowManager.getInstance().getNavBtnView() != null);
		return MyWindowManager.getInstance().getNavBtnView();
	}

	private static long pictureRequests() {
		// Counts every "GET /img/" line logged since the test began, not just since the last
		// start.
		return logs("PlatformServer").stream().filter(m -> m.startsWith("GET /img/")).count();
	}

	private static void touch(View v, int action, float x, float y) {
		// The down and event times are the same instant, with meta state 0.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private NavigationView navigationView() {
		WindowManager wm = (WindowManager) game.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// Searches the views added through the shadowed WindowManager; gives null while no
		// NavigationView is showing.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v instanceof NavigationView) {
				return (NavigationView) v;
			}
		}
		return null;
	}

	@Test
	public void navigationButtonOpensTabsAndDocks() throws Exception {
		NavButtonView button = startNav();
		// The first start downloads six pictures and stores nav version "1".
		assertEquals(6, pictureRequests());
		assertEquals("1", PreferenceHelper.getVersionCode(game));
		ImageView icon = Harness.find(button, ImageView.class);
		assertNotNull(icon.getBackground());

		touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
		// A down and up at the same spot, with no move, counts as a tap: the panel opens and the
		// button turns INVISIBLE.
		touch(icon, MotionEvent.ACTION_UP, 10, 10);
		Harness.waitFor(() -> navigationView() != null);
		NavigationView nav = navigationView();
		assertEquals(View.INVISIBLE, button.getVisibility());
		// Child 1 of the LinearLayout that Harness.find returns is taken as the home item.
		NavigationItemView home = (NavigationItemView) Harness.find(nav, android.widget.LinearLayout.class).getChildAt(1);
		home.performClick();
		Intent tab = shadowOf(game.getApplication()).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), tab.getComponent().getClassName());
		// The tab intent carries the bare server root; TabActivity loads it with Paramet's
		// identity query added.
		assertEquals("http://" + server.getHost() + "/", tab.getStringExtra("url"));
		TabActivity page = Harness.start(TabActivity.class, tab);
		assertEquals(Tools.Paramet("http://" + server.getHost() + "/", page),
				shadowOf(Harness.webView(page)).getLastLoadedUrl());

		touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
		// Dragged to x 300 the saved X becomes screenWidth, and dragged to x 60 it becomes 0, so
		// on release the button docks at a side edge while Y keeps the dragged height (200 gives
		// more than 100).
		touch(icon, MotionEvent.ACTION_MOVE, 300, 400);
		touch(icon, MotionEvent.ACTION_UP, 300, 400);
		assertEquals(MyWindowManager.getInstance().screenWidth, PreferenceHelper.getNavX(game));
		touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
		touch(icon, MotionEvent.ACTION_MOVE, 60, 200);
		touch(icon, MotionEvent.ACTION_UP, 60, 200);
		assertEquals(0, PreferenceHelper.getNavX(game));
		assertTrue(PreferenceHelper.getNavY(game) > 100);
	}

	@Test
	public void picturesAreFetchedAgainOnlyForANewVersionOrAMissingFile() throws Exception {
		startNav();
		service.onDestroy();
		startNav();
		// A restart with the same version and all files present downloads nothing: the total stays
		// 6.
		assertEquals(6, pictureRequests());

		// Deleting a single picture makes the next start fetch all six again, taking the total to
		// 12.
		new File(game.getFilesDir().getParent(), "tb_nav/nav_home.png").delete();
		service.onDestroy();
		startNav();
		assertEquals(12, pictureRequests());

		// A new version on the server triggers six more downloads (18), and the stored version
		// becomes "2" only after they finish, hence the wait.
		server.setNavVersion("2");
		service.onDestroy();
		startNav();
		Harness.waitFor(() -> "2".equals(PreferenceHelper.getVersionCode(game)));
		assertEquals(18, pictureRequests());
	}

	@Test
	public void aRoundAfterAFailedOneCountsItsPicturesAfresh() throws Exception {
		File cache = new File(game.getFilesDir().getParent(), "tb_navcache");
		new File(cache, "nav_home.png").mkdirs(); // a picture that cannot be written
		service = Robolectric.buildService(NavService.class).create().get();
		// Six entries in tb_navcache, the blocking directory included, mark the end of the first
		// round.
		Harness.waitFor(() -> cache.list().length == 6);
		Tools.delFolder(cache.getPath());
		// The cleared cache plus the service's broadcast action with download=true starts a second
		// round; a total of 12 shows it requests all six pictures afresh and still shows the
		// button.
		game.sendBroadcast(new Intent(game.getPackageName() + ".cytalor.action.navservice").putExtra("download", true));
		Harness.waitFor(() -> MyWindowManager.getInstance().getNavBtnView() != null);
		assertEquals(12, pictureRequests());
	}

	@Test
	public void viewsWithoutPicturesOrNavDataTakeTouches() throws Exception {
		new NavigationView(game, Robolectric.buildAttributeSet().build()); // inflated from a layout
		NavButtonView button = new NavButtonView(game.getApplicationContext(), new NavInfo()); // no icon yet
		ImageView icon = Harness.find(button, ImageView.class);
		touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
		touch(icon, MotionEvent.ACTION_UP, 10, 10);
		// Idles the main looper for six seconds so delayed work after the tap runs; the icon still
		// has no background.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(icon.getBackground());
	}

	@Test
	public void checkFileWantsEveryPictureUnderTheNamesTheViewsRead() throws Exception {
		startNav();
		NavInfo info = new NavInfo();
		// NavInfo rebuilt from the nav JSON the service saved, so checkFile sees the same picture
		// names the views read.
		info.setJson(new JSONObject(PreferenceHelper.getNavJson(game)));
		assertTrue(Tools.checkFile(game, info));
		new File(game.getFilesDir().getParent(), "tb_nav/nav_paylog.png").delete();
		// A single missing picture is enough for checkFile to answer false.
		assertFalse(Tools.checkFile(game, info));
	}
}
