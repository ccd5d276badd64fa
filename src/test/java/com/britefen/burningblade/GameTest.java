package com.britefen.burningblade;

import static com.britefen.Harness.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.britefen.Harness;
import com.britefen.utils.Config;
import com.cytalor.platform.BaseActivity;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.comm.PlatformUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.service.NavService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	@Test
	public void webLoginReachesUnity() throws Exception {
		MainActivity game = Harness.start(MainActivity.class, new Intent());
		Harness.pointAtServer();
		game.init("Game");
		game.login();
		Intent page = shadowOf(game).getNextStartedActivity();
		assertEquals(PlatformMainActivity.class.getName(), page.getComponent().getClassName());
		Activity login = Harness.start(PlatformMainActivity.class, page);
		assertEquals(Tools.Paramet(UrlManager.getWebMain(), login), shadowOf(Harness.webView(login)).getLastLoadedUrl());

		JSONObject account = Harness.server.register("alice", "secret");
		Harness.bridge(login, BaseActivity.JavaScriptInterface.class).clickOnAndroidForLogin(account.toString());
		Harness.waitFor(() -> Config.isLoginDone);
		assertEquals(account.getString("uid"), Config.suid);
		assertEquals("alice", Config.username);
		assertTrue(logs("Unity").contains("Game.OnComplete()"));
		assertEquals(NavService.class.getName(), shadowOf(login.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
