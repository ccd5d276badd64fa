package com.cytalor.platform.billing;

import static com.britefen.Harness.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.britefen.GameCase;
import com.britefen.Harness;
import com.britefen.burningblade.MainActivity;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PlatformServer;
import com.cytalor.platform.comm.PlatformUtil;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends GameCase {

	private PlayBillingStandIn play;

	@Before
	public void setUp() throws Exception {
		Harness.loginByPage(game, server.register("gina", "pw"));
		play = new PlayBillingStandIn(game);
		play.addProduct("gem_1", "US$1,234.50", 1234500000L, "USD", "Gems");
	}

	@After
	public void tearDown() {
		CheckBillingHandler.getInstance(game).onDestory();
	}

	/** Registers the stand-in as Google Play's billing service. */
	private void registerPlay() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), play);
	}

	/** Charges from the game and opens the payment page that charge asks for. */
	private BillingActivity openPayment() throws Exception {
		game.charge("s1", 1, "msg", "Gems", "role", "3", "server-1");
		Intent open = shadowOf(game).getNextStartedActivity();
		assertEquals(BillingActivity.class.getName(), open.getComponent().getClassName());
		BillingActivity billing = Harness.start(BillingActivity.class, open);
		Harness.waitFor(() -> true);
		return billing;
	}

	private void choose(BillingActivity billing, String sku) throws Exception {
		Harness.bridge(billing, BillingActivity.JavaScriptInterface.class).clickOnAndroidForPaymentInfo(sku);
		Harness.waitFor(() -> true);
	}

	/** Plays Google Play's purchase screen: it answers with what the stand-in put in its intent. */
	private void answerPlay(BillingActivity billing) throws Exception {
		shadowOf(billing).getLastIntentSenderRequest().send();
		Intent screen = shadowOf(game.getApplication()).getNextStartedActivity();
		shadowOf(billing).callOnActivityResult(10001,
				screen.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, screen);
	}

	private File[] unposted() {
		File[] files = new File(game.getFilesDir().getParent(), "tbg_payment").listFiles();
		return files == null ? new File[0] : files;
	}

	@Test
	public void paidPurchaseIsPostedAndReachesTheGame() throws Exception {
		registerPlay();
		play.setPays(true);
		BillingActivity billing = openPayment();
		assertEquals("server-1", PlatformUtil.getInstance().getGameServer(game));
		assertTrue(logs("Analytics").toString().contains("&el=pay_button"));
		choose(billing, "gem_1");
		answerPlay(billing);
		Harness.waitFor(() -> logs("Analytics").toString().contains("&t=item"));
		String item = logs("Analytics").toString();
		assertTrue(item, item.contains("&ip=1234.5") && item.contains("&ic=gem_1") && item.contains("&ti=GPA.standin."));
		assertTrue(logs("AppsFlyer").toString().contains("event Purchase=1234.50 USD"));
		assertTrue(logs("PlatformServer").toString().contains("/api/payment/andriod -> {\"status\":200"));
		Harness.waitFor(() -> play.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		assertTrue(billing.isFinishing());
		assertEquals(0, unposted().length);
	}

	@Test
	public void withoutGameServerChargeSaysSo() throws Exception {
		PlatformUtil.getInstance().startToBilling(game);
		Harness.waitFor(() -> logs("teebikgame").contains("--------------GAMESERVERNOTEXIST"));
		assertEquals(null, shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void playAbsentIsBillingUnavailable() throws Exception {
		choose(openPayment(), "gem_1");
		assertTrue(logs("teebikgame").contains("--------------IabResult = 3----getMessage = "));
		assertEquals("Billing unavailable", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownSkuIsItemUnavailable() throws Exception {
		registerPlay();
		BillingActivity billing = openPayment();
		choose(billing, "no_such_gem");
		assertTrue(logs("teebikgame").contains("--------------IabResult = 4----getMessage = "));
		assertEquals("Item unavailable", ShadowToast.getTextOfLatestToast());
		assertTrue(billing.isFinishing());
	}

	@Test
	public void unpaidPurchaseReachesTheGameAsFailure() throws Exception {
		registerPlay();
		BillingActivity billing = openPayment();
		choose(billing, "gem_1");
		answerPlay(billing);
		Harness.waitFor(() -> logs("teebikgame").contains("--------------IabResult = 1----getMessage = Problem purchasing item."));
		assertFalse(logs("Analytics").toString().contains("&t=item"));
	}

	@Test
	public void ownedItemIsConsumedThenBoughtAgain() throws Exception {
		registerPlay();
		play.setPays(true);
		play.getBuyIntent(3, game.getPackageName(), "gem_1", "inapp", "");
		BillingActivity billing = openPayment();
		choose(billing, "gem_1");
		Harness.waitFor(() -> shadowOf(billing).getLastIntentSenderRequest() != null);
		answerPlay(billing);
		Harness.waitFor(() -> logs("Analytics").toString().contains("&t=item"));
	}

	@Test
	public void refusedPostIsKeptAndRetriedUntilAccepted() throws Exception {
		registerPlay();
		play.setPays(true);
		BillingActivity billing = openPayment();
		String token = LoginUtil.getInstance().getToken(game);
		LoginUtil.getInstance().setJson(new JSONObject().put("uid", LoginUtil.getInstance().getUid(game)).put("token", "stale"), game);
		choose(billing, "gem_1");
		answerPlay(billing);
		Harness.waitFor(() -> logs("teebikgame").contains("--------------IabResult = 500----getMessage = Please log in again."));
		// the handler re-posts it at once, and is refused again
		Harness.waitFor(() -> logs("PlatformServer").stream().filter(m -> m.contains("andriod -> {\"status\":500")).count() == 2);
		assertEquals(1, unposted().length);

		LoginUtil.getInstance().setJson(new JSONObject().put("uid", LoginUtil.getInstance().getUid(game)).put("token", token), game);
		retryLater();
		Harness.waitFor(() -> unposted().length == 0);
		assertTrue(logs("PlatformServer").toString().contains("/api/payment/andriod -> {\"status\":200"));
	}

	/** The handler tries a refused payment again 30 s later. */
	private static void retryLater() throws Exception {
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
	}

	/** Writes payment files as the SDK keeps an unposted purchase, for a purchase Play made and signed. */
	private void writeUnposted(String signature, String... names) throws Exception {
		play.setPays(true);
		play.getBuyIntent(3, game.getPackageName(), "gem_1", "inapp", "");
		Bundle owned = play.getPurchases(3, game.getPackageName(), "inapp", null);
		File dir = new File(game.getFilesDir().getParent(), "tbg_payment");
		dir.mkdirs();
		for (String name : names) {
			FileWriter w = new FileWriter(new File(dir, name));
			w.write(game.getPackageName() + "#=#1#=#t#=#" + owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0) + "#=#{}#=#"
					+ (signature != null ? signature : owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0)) + "#=#server-1");
			w.close();
		}
	}

	@Test
	public void unpostedPaymentFilesArePostedAndDeleted() throws Exception {
		File dir = new File(game.getFilesDir().getParent(), "tbg_payment");
		dir.mkdirs();
		new File(dir, "tbg_payment_0").createNewFile();
		PlatformServer gone = new PlatformServer();
		PlatformUtil.getInstance().setDebugHost(gone.getHost());
		gone.stop();
		// the empty file is deleted at once, and the next round finds the payments written after it
		CheckBillingHandler.getInstance(game);
		writeUnposted(null, "tbg_payment_1", "tbg_payment_2");
		Harness.waitFor(() -> logs("cytalorGameSDK").stream().anyMatch(m -> m.contains("failed")));
		assertEquals(2, unposted().length);
		Harness.pointAtServer();
		retryLater();
		Harness.waitFor(() -> unposted().length == 0);
		// both files hold the same order: the server takes it once (200), then says it has it (201)
		assertTrue(logs("PlatformServer").toString().contains("/api/payment/andriod -> {\"status\":200"));
		assertTrue(logs("PlatformServer").toString().contains("/api/payment/andriod -> {\"status\":201"));
	}

	@Test
	public void forgedSignatureIsRefusedAndKept() throws Exception {
		writeUnposted("c2ln", "tbg_payment_1");
		CheckBillingHandler.getInstance(game);
		Harness.waitFor(() -> logs("PlatformServer").toString().contains("andriod -> {\"status\":500,\"messages\":\"The purchase's signature"));
		assertEquals(1, unposted().length);
	}

	@Test
	public void payPalOrderReachesTheGame() throws Exception {
		BillingActivity billing = openPayment();
		Harness.bridge(billing, BillingActivity.JavaScriptInterface.class).clickOnAndroidForPayPal(new JSONObject()
				.put("orderId", "PAYPAL-9").put("packageName", game.getPackageName()).put("sku", "gem_1")
				.put("price", "$4.99").put("priceCurrencyCode", "USD").toString());
		Harness.waitFor(() -> logs("teebikgame").contains("--------------getOrderId = PAYPAL-9"));
		assertTrue(logs("teebikgame").contains("--------------getPrice = 4.99"));
	}
}
