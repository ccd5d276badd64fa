package com.britefen.burningblade;

import static com.britefen.Harness.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import com.britefen.Harness;
import com.britefen.utils.Config;
import com.britefen.utils.MogoMainActivityParent;
import com.britefen.utils.WXSdkManager;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.comm.BillingReceiver;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.NoticeReceiver;
import com.cytalor.platform.comm.PlatformUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.service.NavService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	@Before
	public void setUp() throws Exception {
		Harness.begin();
	}

	@After
	public void tearDown() {
		Harness.end();
	}

	private static List<String> receivers(Activity game) {
		List<String> names = new ArrayList<String>();
		for (ShadowApplication.Wrapper w : shadowOf(game.getApplication()).getRegisteredReceivers()) {
			names.add(w.getBroadcastReceiver().getClass().getSimpleName());
		}
		return names;
	}

	@Test
	public void eachGameStartsTheSdk() {
		for (Class<? extends MogoMainActivityParent> cls : List.of(MainActivity.class,
				com.britefen.ironblade.MainActivity.class, com.britefen.cytalor.MainActivity.class)) {
			PlatformUtil.instance = null;
			MogoMainActivityParent game = Harness.start(cls, new Intent(Intent.ACTION_VIEW, Uri.parse("http://friend.example/page")));
			assertTrue(receivers(game).containsAll(List.of("NoticeReceiver", "BillingReceiver")));
			assertEquals("sdk.android.cytalor.com", PlatformUtil.getInstance().getDebugHost());
			assertTrue(PlatformUtil.getInstance().isEnableDebug());
			assertTrue(logs("Avazu").contains("download goal com.britefen.burningblade -1"));
			assertTrue(logs("Analytics").contains("start " + cls.getName()));
			assertFalse(game.isLoginned());
		}
		assertTrue(logs("AppsFlyer").contains("launch com.britefen.burningblade"));
		assertEquals(3, logs("Analytics").stream().filter(h -> h.equals("hit {&cm=referral, &cs=friend.example, &t=appview}")).count());
	}

	@Test
	public void everyGameSwitchesAccountThroughTheLoginPage() throws Exception {
		for (Class<? extends MogoMainActivityParent> cls : List.of(MainActivity.class,
				com.britefen.ironblade.MainActivity.class, com.britefen.cytalor.MainActivity.class)) {
			MogoMainActivityParent game = Harness.start(cls, new Intent());
			LoginUtil.getInstance().setJson(new JSONObject().put("uid", "5").put("token", "t").put("username", "u")
					.put("password", "p").put("type", 1), game);
			game.switchAccount();
			assertFalse(LoginUtil.getInstance().isLogin());
			assertEquals("", LoginUtil.getInstance().getUid(game));
			assertEquals(PlatformMainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void webLoginReachesUnity() throws Exception {
		MainActivity game = Harness.game();
		game.login();
		Intent page = shadowOf(game).getNextStartedActivity();
		assertEquals(PlatformMainActivity.class.getName(), page.getComponent().getClassName());
		Activity login = Harness.start(PlatformMainActivity.class, page);
		assertEquals(Tools.Paramet(UrlManager.getWebMain(), login), shadowOf(Harness.webView(login)).getLastLoadedUrl());

		JSONObject account = Harness.server.register("alice", "secret");
		Harness.bridge(login, com.cytalor.platform.BaseActivity.JavaScriptInterface.class).clickOnAndroidForLogin(account.toString());
		Harness.waitFor(() -> Config.isLoginDone);
		assertEquals(account.getString("uid"), Config.suid);
		assertEquals("alice", Config.username);
		assertTrue(game.isLoginned());
		assertTrue(logs("Unity").contains("Game.OnComplete()"));
		assertEquals(NavService.class.getName(), shadowOf(login.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void roleEventsAreReportedAtCreationAndLevelFive() {
		MainActivity game = Harness.game();
		game.createRoleLog("r", "s1", "u", "9");
		game.roleLevelLog("4", "r", "9", "s1");
		game.roleLevelLog("five", "r", "9", "s1");
		game.roleLevelLog("5", "r", "9", "s1");
		String hits = logs("Analytics").toString();
		assertTrue(hits.contains("&ea=RoleCreated, &ec=Role, &el=s1_u_r_9"));
		assertTrue(hits.contains("&ea=Levelup5, &ec=Levelup, &el=s1_r_9_5"));
		assertEquals(1, logs("Analytics").stream().filter(h -> h.contains("Levelup5")).count());
		assertEquals(1, logs("AppsFlyer").stream().filter(h -> h.contains("event Levelup=Levelup5")).count());
	}

	@Test
	public void referrerMapComesFromTheCampaignOrTheReferringHost() {
		MainActivity game = Harness.game();
		Map<String, String> campaign = game.getReferrerMapFromUri(
				Uri.parse("http://shop.example/x?utm_source=news&utm_medium=mail&utm_campaign=spring"));
		assertEquals("news", campaign.get("&cs"));
		assertEquals("mail", campaign.get("&cm"));
		assertEquals("spring", campaign.get("&cn"));
		Map<String, String> referral = game.getReferrerMapFromUri(Uri.parse("http://friend.example/page"));
		assertEquals("referral", referral.get("&cm"));
		assertEquals("friend.example", referral.get("&cs"));
		assertTrue(game.getReferrerMapFromUri(null).isEmpty());
	}

	@Test
	public void deviceAndShareCallsFromUnity() throws Exception {
		MainActivity game = Harness.game();
		// an installed app is signed: give this one a certificate
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		game.facebookShare("http://l", "n", "c", "http://p", "d");
		assertTrue(logs("MainActivity").contains("facebook was not installed!"));
		assertTrue(logs("MainActivity").contains("com.britefen.burningblade Key Hash: cDeAcZjCKn0rCAc3HXY3eahP388=\n"));

		game.openWeb("http://news.example/");
		assertEquals(Uri.parse("http://news.example/"), shadowOf(game).getNextStartedActivity().getData());
		game.gotoNetworkSetting();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());

		game.Shake(300);
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		game.StopShake();
		assertTrue(shadowOf(vibrator).isCancelled());

		game.InitWXSdk("wx123");
		assertTrue(logs("WXAPI").contains("registerApp wx123"));
		File shot = new File(game.getFilesDir(), "shot.png");
		shot.createNewFile();
		WXSdkManager.Instance.shareToFriends(shot.getPath(), true);
		assertTrue(logs("WXSdkManager").contains("does not support timeLine"));
		WXSdkManager.Instance.shareToFriends(shot.getPath(), false);
		assertTrue(logs("WXAPI").stream().anyMatch(m -> m.endsWith("scene 0 image " + shot.getPath())));
		assertEquals("", game.getWxAppId());

		game.InstallApk("/sdcard/update.apk");
		assertTrue(game.isFinishing());
		List<Intent> started = new ArrayList<Intent>();
		Harness.waitFor(() -> {
			Intent next = shadowOf(game).getNextStartedActivity();
			return next != null && started.add(next) && started.size() == 2;
		});
		// the game restarts itself to exit, and the installer opens from another thread
		Intent exit = started.get(0).hasExtra("EXIT") ? started.get(0) : started.get(1);
		Intent install = started.get(started.indexOf(exit) ^ 1);
		assertTrue(exit.getBooleanExtra("EXIT", false));
		assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
		assertEquals(Uri.parse("file:///sdcard/update.apk"), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void exitReleasesReceiversAndPlatformState() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity game = controller.get();
		Harness.pointAtServer();
		game.init("Game");
		Harness.loginByPage(game, Harness.server.register("liz", "pw"));
		controller.pause().stop().destroy();
		assertFalse(receivers(game).contains("NoticeReceiver"));
		assertFalse(receivers(game).contains("BillingReceiver"));
		assertFalse(LoginUtil.getInstance().isLogin());
		assertNull(PlatformUtil.getInstance().getDebugHost());
	}
}
