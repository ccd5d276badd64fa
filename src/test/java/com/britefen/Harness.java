package com.britefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.britefen.burningblade.MainActivity;
import com.britefen.utils.Config;
import com.cytalor.platform.BaseActivity;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PlatformServer;
import com.cytalor.platform.comm.PlatformUtil;
import com.cytalor.platform.manager.MyWindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the platform server stand-in, a fresh SDK state, and waiting. */
public final class Harness {

	public static PlatformServer server;

	/** Starts the server and forgets what an earlier test left in the SDK's singletons. */
	public static PlatformServer begin() throws Exception {
		PlatformUtil.instance = null;
		LoginUtil.instance = null;
		Config.username = Config.suid = Config.token = null;
		Config.isLoginDone = false;
		// the overlay's window manager belongs to one test's application
		Field windows = MyWindowManager.class.getDeclaredField("instance");
		windows.setAccessible(true);
		windows.set(null, null);
		server = new PlatformServer();
		return server;
	}

	/** Stops the server once the SDK's queued requests are done, so that none is cut off mid-answer. */
	public static void end() {
		CountDownLatch drained = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		try {
			drained.await(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server.stop();
	}

	/** Points the SDK at the server, as the start does after sdkInit. */
	public static void pointAtServer() {
		PlatformUtil.getInstance().setEnableDebug(true);
		PlatformUtil.getInstance().setDebugHost(server.getHost());
	}

	/** The burningblade game as Android starts it, pointed at the server, after Unity's init. */
	public static MainActivity game() {
		MainActivity game = start(MainActivity.class, new Intent());
		pointAtServer();
		game.init("Game");
		return game;
	}

	/** Opens the login page from the game and signs in there with account. */
	public static PlatformMainActivity loginByPage(MainActivity game, JSONObject account) throws Exception {
		game.login();
		PlatformMainActivity page = start(PlatformMainActivity.class, shadowOf(game).getNextStartedActivity());
		bridge(page, BaseActivity.JavaScriptInterface.class).clickOnAndroidForLogin(account.toString());
		waitFor(() -> Config.isLoginDone);
		return page;
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, 10 s at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++, Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		assertTrue("timed out", condition.call());
	}

	public static WebView webView(Activity activity) {
		return find(activity.getWindow().getDecorView(), WebView.class);
	}

	public static <T> T bridge(Activity activity, Class<T> type) {
		return type.cast(shadowOf(webView(activity)).getJavascriptInterface("CytalorPfJs"));
	}

	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The messages logged under tag. */
	public static List<String> logs(String tag) {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			out.add(item.msg);
		}
		return out;
	}
}
