package com.cytalor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.britefen.GameCase;
import com.britefen.Harness;
import com.britefen.burningblade.MainActivity;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.MyWebViewClient;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UpdateLanguageTask;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.view.PullToRefreshWebView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class PageTest extends GameCase {


	@Before
	public void setUp() throws Exception {
		Harness.loginByPage(game, server.register("ivy", "pw"));
	}

	private TabActivity tab(String url) {
		return Harness.start(TabActivity.class, new Intent(game, TabActivity.class).putExtra("url", url));
	}

	private static void pull(View v, float distance) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
	}

	@Test
	public void pageBridgeHelpersDoWhatThePageAsks() throws Exception {
		TabActivity page = tab(UrlManager.getWebAccountSetting());
		BaseActivity.JavaScriptInterface js = Harness.bridge(page, BaseActivity.JavaScriptInterface.class);
		ShadowWebView web = shadowOf(Harness.webView(page));

		js.clickOnAndroidForChangePassword(new JSONObject().put("username", "ivy2").put("password", "new").toString());
		js.clickOnAndroidForErrorMessage("Oops");
		js.clickOnAndroidForReloadWebPage();
		js.clickOnAndroidForCallBrowser("http://example.invalid/help");
		Harness.waitFor(() -> true);
		assertEquals("ivy2", LoginUtil.getInstance().getUserName(page));
		assertEquals("Oops", ShadowToast.getTextOfLatestToast());
		assertEquals(1, web.getReloadInvocations());
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://example.invalid/help"), browser.getData());
		assertEquals(Tools.getDeviceID(page), js.clickOnAndroidForGetDeviceId());
		assertEquals("com.britefen.burningblade", js.clickOnAndroidForGetAppId());

		// back stays on a tab's own page and goes back from any other page
		web.setCanGoBack(true);
		web.pushEntryToHistory(Tools.Paramet(UrlManager.getWebAccountSetting(), page));
		js.clickOnAndroidForBackWebPage();
		Harness.waitFor(() -> true);
		assertEquals(0, web.getGoBackInvocations());
		web.pushEntryToHistory("http://" + server.getHost() + "/info/password");
		js.clickOnAndroidForBackWebPage();
		Harness.waitFor(() -> true);
		assertEquals(1, web.getGoBackInvocations());

		js.clickOnAndroidForCloseView();
		Harness.waitFor(() -> page.isFinishing());
	}

	@Test
	public void failedLoadShowsErrorPageAndPullReloadsTheLastGoodPage() throws Exception {
		// the words the server gave at login
		Harness.waitFor(() -> LanguageUtil.getString(game, LanguageUtil.STRING_ID.tb_web_error).startsWith("Error, pull"));
		TabActivity page = tab(UrlManager.getWebHome());
		WebView webView = Harness.webView(page);
		ShadowWebView web = shadowOf(webView);
		String home = Tools.Paramet(UrlManager.getWebHome(), page);
		web.pushEntryToHistory(home);
		web.getWebViewClient().onReceivedError(webView, -2, "unreachable", home);
		assertEquals(MyWebViewClient.errorHtml, web.getLastLoadData().data);
		assertTrue(MyWebViewClient.errorHtml.contains("Error, pull down to refresh..."));

		web.pushEntryToHistory("data:text/html,error");
		web.performSuccessfulPageLoadClientCallbacks();
		pull(Harness.find(page.getWindow().getDecorView(), PullToRefreshWebView.class), 400);
		assertEquals(home, web.getLastLoadedUrl());
		assertEquals(0, web.getReloadInvocations());

		Harness.waitFor(() -> true); // the page loads, and the header goes
		web.pushEntryToHistory(home);
		pull(Harness.find(page.getWindow().getDecorView(), PullToRefreshWebView.class), 400);
		assertEquals(1, web.getReloadInvocations());
	}

	@Test
	public void pullPastTheHeaderReloadsAndAShortPullSpringsBack() {
		final StringBuilder calls = new StringBuilder();
		PullToRefreshWebView view = new PullToRefreshWebView(game, new PullToRefreshWebView.ReLoadListener() {
			public void relod() {
				calls.append("relod ");
			}

			public void complete() {
				calls.append("complete ");
			}
		});
		pull(view, 30);
		assertEquals(View.GONE, view.getChildAt(0).getVisibility());
		pull(view, 400);
		assertEquals(View.VISIBLE, view.getChildAt(0).getVisibility());
		view.onRefreshComplete();
		view.setModeNone();
		pull(view, 400);
		assertEquals("complete relod ", calls.toString());
		assertEquals(View.GONE, view.getChildAt(0).getVisibility());
	}

	@Test
	public void languageWordsComeFromTheServer() throws Exception {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.TAIWAN);
		try {
			UpdateLanguageTask task = new UpdateLanguageTask(game);
			task.execute().get(10, TimeUnit.SECONDS);
			Harness.waitFor(() -> true);
			assertEquals("無法付款", LanguageUtil.getString(game, LanguageUtil.STRING_ID.tb_billing_unavailable));
			assertEquals("下拉更新", LanguageUtil.getString(game, LanguageUtil.STRING_ID.tb_pull_refresh));
			assertEquals("請稍候...", LanguageUtil.getString(game, LanguageUtil.STRING_ID.tb_dialog_message));
		} finally {
			Locale.setDefault(before);
		}
	}
}
