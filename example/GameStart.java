/*
 * Drives one game MainActivity under Robolectric through a scripted session against a local
 * PlatformServer: login through the platform page, role logs, a charge on the billing page, then
 * an account switch. Each step calls the activity as Unity would. idle() then lets background work
 * and main-looper tasks run, and open() builds the activity the game just asked Android to start.
 * The pages' JavaScript bridge objects are called directly instead of running the pages. Static
 * Config is the shared state the test polls to know that login finished.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.britefen.utils.Config;
import com.britefen.utils.MogoMainActivityParent;
import com.cytalor.platform.BaseActivity;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.billing.BillingActivity;
import com.cytalor.platform.comm.PlatformServer;
import com.cytalor.platform.comm.PlatformUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts one game (-Dgame=burningblade, ironblade or cytalor) as Android would, with the platform
 * server stand-in, and plays a short Unity script and the login page's part. Robolectric is
 * Android here; Unity's messages and the platform's requests are printed as they happen.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		// The game property picks the package, with burningblade as the default; Class.forName
		// throws for a name that has no MainActivity.
		String name = System.getProperty("game", "burningblade");
		PlatformServer server = new PlatformServer();
		server.register("player1", "secret");

		say("Android starts com.britefen." + name + ".MainActivity");
		MogoMainActivityParent game = (MogoMainActivityParent) Robolectric
				.buildActivity(Class.forName("com.britefen." + name + ".MainActivity").asSubclass(Activity.class)).setup().get();
		// Set after the activity is built but before init and login, so the requests those calls
		// make go to the local server.
		PlatformUtil.getInstance().setDebugHost(server.getHost());
		say("the SDK talks to the platform server stand-in at " + server.getHost());

		say("Unity: init(\"GameManager\"), login()");
		game.init("GameManager");
		game.login();
		idle();
		Activity page = open(game, PlatformMainActivity.class);
		say("the login page signs in player1");
		((BaseActivity.JavaScriptInterface) shadowOf(webView(page)).getJavascriptInterface("CytalorPfJs"))
				.clickOnAndroidForLogin(server.signIn("player1", "secret").toString());
		// Waits at most 100 rounds of idle(), about ten seconds, for the login flow to set
		// Config.isLoginDone; the test goes on either way.
		for (int i = 0; i < 100 && !Config.isLoginDone; i++) {
			idle();
		}
		say("logged in: " + game.isLoginned() + ", uid " + Config.suid);

		say("Unity: createRoleLog(...), roleLevelLog(\"5\", ...)");
		game.createRoleLog("Knight", "s1", Config.username, Config.suid);
		game.roleLevelLog("5", "Knight", Config.suid, "s1");

		say("Unity: charge(...) for server-1; the page offers gem_1 (Google Play is absent)");
		game.charge("gem_1", 1, "s1", "0.99", "10", "Gems", "server-1");
		idle();
		Activity billing = open(game, BillingActivity.class);
		((BillingActivity.JavaScriptInterface) shadowOf(webView(billing)).getJavascriptInterface("CytalorPfJs"))
				.clickOnAndroidForPaymentInfo("gem_1");
		idle();
		billing.finish();

		say("Unity: switchAccount()");
		game.switchAccount();
		idle();
		open(game, PlatformMainActivity.class);
		server.stop();
		say("done");
	}

	private static void say(String what) {
		System.out.println("==== " + what);
	}

	/**
	 * The sleep gives background threads time to answer, then every task queued on the main looper
	 * runs so that posted callbacks take effect.
	 */
	private static void idle() throws InterruptedException {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity the game asked for, as Android would. */
	private static Activity open(Activity from, Class<? extends Activity> expected) {
		// Takes the next intent the game started. The activity is built from the expected class
		// with that intent, so the printed name shows if the game opened something else.
		Intent intent = shadowOf(from).getNextStartedActivity();
		say("Android opens " + intent.getComponent().getClassName());
		Activity opened = Robolectric.buildActivity(expected, intent).setup().get();
		if (shadowOf(webView(opened)).getLastLoadedUrl() != null) {
			say("page: " + shadowOf(webView(opened)).getLastLoadedUrl());
		}
		return opened;
	}

	/**
	 * Depth-first search of the view tree; the first WebView met wins, and null means there is
	 * none.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static WebView webView(Activity activity) {
		return webView(activity.getWindow().getDecorView());
	}
}
