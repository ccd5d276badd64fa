/*
 * Robolectric tests of the platform login paths: the page, a saved account, a guest, a refusal, an
 * unreachable server, back, switching account and the identity query. Each test drives the game
 * activity `game` against the test `server` given by GameCase, then polls with Harness.waitFor for
 * a Config flag or a log line. It checks the outcome through Config, PreferenceHelper, toasts,
 * started activities and lines logged under the tags Unity, Analytics and AppsFlyer. saveAccount
 * prepares the preferences that game.login() reads before it decides to open the login page.
 */
package com.cytalor.platform.comm;

import static com.britefen.Harness.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.britefen.GameCase;
import com.britefen.Harness;
import com.britefen.burningblade.MainActivity;
import com.britefen.utils.Config;
import com.cytalor.platform.BaseActivity;
import com.cytalor.platform.PlatformMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends GameCase {


	/**
	 * Login type 1 with a stored username and password makes the next game.login() try that
	 * account over the network first, without opening the page; the refused-login test shows the
	 * page only appears after a failure.
	 */
	private void saveAccount(String username, String password) {
		PreferenceHelper.setLoginType(game, 1);
		PreferenceHelper.setUsername(game, username);
		PreferenceHelper.setPassword(game, password);
	}

	@Test
	public void registerThroughPageIsALoginWithRegisterEvents() throws Exception {
		game.login();
		// With nothing saved, game.login() only records an intent for PlatformMainActivity, so the
		// test starts that page itself from the recorded intent to reach its JavaScript bridge.
		Activity page = Harness.start(PlatformMainActivity.class, shadowOf(game).getNextStartedActivity());
		JSONObject account = server.register("bob", "pw");
		// Calls the page's JavaScript interface as the web page would, passing the server's
		// register answer as JSON; the token it carries must end up in Config.token.
		Harness.bridge(page, BaseActivity.JavaScriptInterface.class).clickOnAndroidForRegister(account.toString());
		Harness.waitFor(() -> Config.isLoginDone);
		assertEquals(account.getString("token"), Config.token);
		assertTrue(logs("Unity").contains("Game.OnComplete()"));
		// The analytics hit is expected to carry the action and category Register and the username
		// as its label.
		assertTrue(logs("Analytics").toString().contains("&ea=Register, &ec=Register, &el=bob"));
		assertTrue(logs("AppsFlyer").toString().contains("event Register=Register"));
	}

	@Test
	public void savedAccountLogsInSilently() throws Exception {
		server.register("carol", "pw");
		saveAccount("carol", "pw");
		game.login();
		Harness.waitFor(() -> Config.isLoginDone);
		assertEquals("carol", Config.username);
		assertTrue(LoginUtil.getInstance().isLogin());
		// Null means nothing was started, so no login page was shown for a stored account the
		// server accepts.
		assertNull(shadowOf(game).getNextStartedActivity());
		assertTrue(logs("Unity").contains("Game.OnComplete()"));
		// the password survives the server's answer, so the next start logs in silently too
		assertEquals("pw", PreferenceHelper.getPassword(game));
	}

	@Test
	public void guestLogsInByDevice() throws Exception {
		PreferenceHelper.setLoginType(game, 2);
		game.login();
		Harness.waitFor(() -> Config.isLoginDone);
		// A guest (type 2) is known by the device ID, which becomes the username, and the stored
		// type is still 2 after the answer.
		assertEquals(Tools.getDeviceID(game), Config.username);
		assertEquals(2, PreferenceHelper.getLoginType(game));
	}

	@Test
	public void refusedLoginShowsMessageAndPage() throws Exception {
		server.register("dave", "right");
		// The stored password differs from the registered one, so the server refuses the login.
		saveAccount("dave", "wrong");
		game.login();
		Harness.waitFor(() -> logs("Unity").contains("Game.onError(LOGINFAILED)"));
		assertEquals("Wrong account or password.", ShadowToast.getTextOfLatestToast());
		// After the refusal the page is opened for a retry, and the toast shows the refusal
		// message rather than a generic one.
		assertEquals(PlatformMainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertFalse(Config.isLoginDone);
	}

	@Test
	public void unreachableServerFailsWithoutPageForOneKeyGuest() throws Exception {
		server.stop();
		// Called directly, not through game.login(); with the server stopped the connection fails,
		// giving the generic toast and, unlike a refused account, no page.
		PlatformUtil.getInstance().guestLogin(game);
		Harness.waitFor(() -> logs("Unity").contains("Game.onError(LOGINFAILED)"));
		assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void backOnLoginPageCancelsOnlyWhileLoggedOut() throws Exception {
		game.login();
		Intent open = shadowOf(game).getNextStartedActivity();
		Activity page = Harness.start(PlatformMainActivity.class, open);
		// Back while logged out reports OnCancel to Unity and finishes the page.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Harness.waitFor(() -> logs("Unity").contains("Game.OnCancel()"));
		assertTrue(page.isFinishing());

		// Once logged in, the same intent is reopened; back now only finishes the page, and the
		// count of exactly one OnCancel proves no second cancel was sent.
		Harness.loginByPage(game, server.register("erin", "pw"));
		Activity again = Harness.start(PlatformMainActivity.class, open);
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Harness.waitFor(() -> again.isFinishing());
		assertEquals(1, logs("Unity").stream().filter(m -> m.equals("Game.OnCancel()")).count());
	}

	@Test
	public void switchAccountThenExitRestartsGame() throws Exception {
		Harness.loginByPage(game, server.register("fay", "pw"));
		// switchAccount clears the session (type -1, uid cleared) and records an intent for the
		// login page.
		game.switchAccount();
		assertFalse(LoginUtil.getInstance().isLogin());
		assertEquals(-1, PreferenceHelper.getLoginType(game));
		assertEquals("", PreferenceHelper.getUid(game));
		Intent open = shadowOf(game).getNextStartedActivity();
		assertEquals(PlatformMainActivity.class.getName(), open.getComponent().getClassName());

		Activity page = Harness.start(PlatformMainActivity.class, open);
		// Exiting the account finishes the game and schedules an alarm whose PendingIntent
		// relaunches MainActivity, which is how the game restarts.
		Harness.bridge(page, BaseActivity.JavaScriptInterface.class).clickOnAndroidForExitAccount();
		Harness.waitFor(() -> game.isFinishing());
		AlarmManager am = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		Intent relaunch = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("com.britefen.burningblade.MainActivity", relaunch.getComponent().getClassName());
	}

	@Test
	public void parametAddsTheIdentityQueryTheSameWayEachTime() throws Exception {
		// Session with uid 7, a token holding a space and an ampersand, and type 1.
		LoginUtil.getInstance().setJson(new JSONObject().put("uid", "7").put("token", "a b&c").put("type", 1), game);
		String url = Tools.Paramet("http://h/p", game);
		// Paramet adds the query in a fixed order (uid, token, app_id, type, device_id, then
		// language and os_version), form-encoding values: "a b&c" becomes "a+b%26c".
		assertTrue(url, url.startsWith("http://h/p?uid=7&token=a+b%26c&app_id=com.britefen.burningblade&type=1&device_id="));
		assertTrue(url.contains("&language=" + Tools.getLanguage() + "&os_version="));
		// A second call gives the same URL, so nothing builds up between calls.
		assertEquals(url, Tools.Paramet("http://h/p", game));
		// When the URL already has a query, the identity parameters follow it after '&' instead of
		// '?'.
		assertTrue(Tools.Paramet("http://h/p?x=1", game).startsWith("http://h/p?x=1&uid=7&"));
	}
}
