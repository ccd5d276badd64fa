/*
 * Connects the game's main activity to the cytalor platform SDK and to analytics. sdkInit stores
 * the context, registers a NoticeReceiver and a BillingReceiver with the two listener fields, and
 * sets up Google Analytics, Facebook and AppsFlyer. Login, register and logout notices flow into
 * noticeListener, which copies the account into the static Config fields and calls onLoginDone and
 * related callbacks. Successful purchases flow into billingResultListener, which reports them as
 * transactions. Game-side hooks such as login, switchAccount, charge, createRoleLog and
 * roleLevelLog call into PlatformUtil or send tracking events. sdkInit has to run before the
 * listeners, onDestroy or any tracking method, since they all use fields it fills.
 */
package com.britefen.burningblade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.britefen.utils.Config;
import com.britefen.utils.MogoMainActivityParent;
import com.appsflyer.AppsFlyerLib;
import com.avazu.tracking.AvazuTracking;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.billing.PaymentInfo;
import com.cytalor.platform.billing.ExitHandler;
import com.cytalor.platform.comm.BillingReceiver;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.NoticeReceiver;
import com.cytalor.platform.comm.PlatformUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class MainActivity extends MogoMainActivityParent {
	/**
	 * Both receivers are created in sdkInit and released in onDestroy, and they deliver platform
	 * events to the two listener fields below.
	 */
	private BillingReceiver billingReceiver;
	private NoticeReceiver noticeReceiver;
	/**
	 * Set to this activity in sdkInit; the listeners and the runnables in login and switchAccount
	 * pass it to LoginUtil and PlatformUtil, so they depend on sdkInit having run.
	 */
	private Context context;
	// GoogleAnalytics google analytics
	private EasyTracker easyTracker;
	/**
	 * The presence of this query parameter decides whether the referral URI is parsed as a full
	 * UTM campaign link or treated as a plain referral.
	 */
	private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
	// UI Helper
	private UiLifecycleHelper uiHelper;

	// add for google analytics
	Map<String, String> getReferrerMapFromUri(Uri uri) {
		// Builds the campaign fields for the app-view hit sent in onStart. With utm_source
		// present, all UTM parameters come from the whole URI. Without it, a URI that has an
		// authority is recorded with medium "referral" (&cm) and the authority as source (&cs),
		// and a URI with no authority gives an empty map.
		MapBuilder paramsMap = new MapBuilder();

		// If no URI, return an empty Map.
		if (uri == null) {
			return paramsMap.build();
		}

		// Source is the only required campaign field.
		if (uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) {
			// MapBuilder.setCampaignParamsFromUrl parses Google Analytics
			// campaign ("UTM") parameters from a string URL into a Map that
			// can be set on the Tracker.
			paramsMap.setCampaignParamsFromUrl(uri.toString());

		} else {
			// If no source parameter, set authority to source and medium to
			// "referral".
			if (uri.getAuthority() != null) {
				paramsMap.set("&cm", "referral");
				paramsMap.set("&cs", uri.getAuthority());
			}
		}

		// Return the map built from the url.
		return paramsMap.build();
	}

	/**
	 * Receives integer notice codes from NoticeReceiver; a code that matches no case is ignored.
	 */
	NoticeReceiver.NoticeListener noticeListener = new NoticeReceiver.NoticeListener() {

		@Override
		public void noticeResult(int what) {
			switch (what) {
			case Constants.LOGINSUCCESS:
				Log.i("teebikgame", "--------------LOGINSUCCESS");
				// Login and registration store the same account data in Config, and the
				// isLoginDone flag set here is what isLoginned returns.
				Config.username = LoginUtil.getInstance().getUserName(context);
				Config.suid = LoginUtil.getInstance().getUid(context).toString();
				Config.token = LoginUtil.getInstance().getToken(context);
				Config.isLoginDone = true;
				onLoginDone("");
				break;
			case Constants.LOGINFAILED:
				Log.i("teebikgame", "--------------LOGINFAILED");
				onLoginFail("LOGINFAILED");
				break;
			case Constants.REGISTERSUCCESS:
				Log.i("teebikgame", "--------------REGISTERSUCCESS");
				Config.username = LoginUtil.getInstance().getUserName(context);
				Config.suid = LoginUtil.getInstance().getUid(context).toString();
				Config.token = LoginUtil.getInstance().getToken(context);
				Config.isLoginDone = true;
				// Unlike a plain login, a registration is also reported to Google Analytics, with
				// the user name as the event label, and to AppsFlyer.
				onLoginDone("");
				// add for reg
				easyTracker.send(MapBuilder.createEvent("Register", // Category (required)
						"Register", // Action (required)
						Config.username, // Label action (optional)
						null) // Value action (optional)
						.build());
				AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "Register", "Register");
				break;
			case Constants.GAMESERVERNOTEXIST:
				Log.i("teebikgame", "--------------GAMESERVERNOTEXIST");
				onLoginFailed("GAMESERVERNOTEXIST");
				break;
			case Constants.EXITACCOUNT:
				Log.i("teebikgame", "--------------EXITACCOUNT");
				// When the platform signals that the account was exited, the game is restarted.
				restartGame();
				break;
			case Constants.LOGINCANCEL:
				Log.i("teebikgame", "--------------LOGINCANCEL");
				onLoginCancel("");
				break;
			}
		}
	};

	/**
	 * BillingReceiver calls this for each billing outcome, and info is read only after the result
	 * reports success.
	 */
	BillingReceiver.BillingResultListener billingResultListener = new BillingReceiver.BillingResultListener() {
		@Override
		public void billingResult(PaymentInfo info, IabResult result) {
			Log.i("teebikgame", "--------------IabResult = " + result.getResponse() + "----getMessage = "
					+ result.getMessage());
			// Only successful results are reported; failures are only logged. The SKU price must
			// parse as a double, or NumberFormatException escapes this callback.
			if (result.isSuccess()) {
				Log.i("teebikgame", "--------------getOrderId = " + info.getPurchase().getOrderId());
				Log.i("teebikgame", "--------------getPackageName = " + info.getPurchase().getPackageName());
				Log.i("teebikgame", "--------------getSku = " + info.getSkuDetails().getSku());
				Log.i("teebikgame", "--------------getPrice = " + info.getSkuDetails().getPrice());
				Log.i("teebikgame", "--------------getPrice_currency_code = "
						+ info.getSkuDetails().getPrice_currency_code());
				getPackageName();
				// add for trasaction
				easyTracker.send(MapBuilder.createItem(info.getPurchase().getOrderId(), // Transaction ID
						info.getSkuDetails().getTitle(), // Product name (optional)
						info.getSkuDetails().getSku(), // Product SKU (optional)
						info.getSkuDetails().getType(), // Product category (optional)
						Double.valueOf(info.getSkuDetails().getPrice()), // Product price (optional)
						1L, // Product quantity (optional)
						info.getSkuDetails().getPrice_currency_code()) // Currency code (optional)
						.build());

				// AppsFlyer purchase event
				AppsFlyerLib.setCurrencyCode(info.getSkuDetails().getPrice_currency_code());
				// The setCurrencyCode call just before this replaces the USD default set in
				// sdkInit, so the purchase price is reported in the SKU's own currency.
				AppsFlyerLib.sendTrackingWithEvent(MainActivity.this.getApplicationContext(), "Purchase", info
						.getSkuDetails().getPrice());

			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// This start call is paired with activityStop in onStop. The app-view hit sent next
		// carries campaign fields from the launching intent's data URI, or none when the intent
		// has no data.
		EasyTracker.getInstance(this).activityStart(this);

		// Referral information comes from the intent data.
		Intent referrerIntent = getIntent();
		Uri referrerUri = referrerIntent.getData();

		// Apply the campaign parameters parsed from the referral Uri to an
		// app view hit and send it.
		EasyTracker.getInstance(this).send(MapBuilder.createAppView().setAll(getReferrerMapFromUri(referrerUri)).build());

	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	public void switchAccount() {
		Log.d("MainActivity", "switchAccount()");
		Runnable switchAccountRun = new Runnable() {
			@Override
			public void run() {
				// Logging out first and then logging in lets the player choose another account.
				// runOnUiThread posts both steps to the UI thread, whatever thread called
				// switchAccount.
				LoginUtil.getInstance().logout(context, false);
				PlatformUtil.getInstance().login(context);
			}
		};
		runOnUiThread(switchAccountRun);
	}

	protected void sdkInit(Bundle savedInstanceState) {
		Log.d("MainActivity", "sdk init");
		context = this;
		noticeReceiver = new NoticeReceiver(context, noticeListener);
		billingReceiver = new BillingReceiver(context, billingResultListener);
		// The platform's debug flag follows the build's DEBUG constant.
		Boolean debugEnable = BuildConfig.DEBUG;
		String debugHost = "sdk.android.cytalor.com";
		PlatformUtil.getInstance().setEnableDebug(debugEnable);
		Log.d("MainActivity", "debugEnable: " + debugEnable);
		Log.d("MainActivity", "debugHost: " + debugHost);
		PlatformUtil.getInstance().setDebugHost(debugHost);

		// add avazu tracker code.
		AvazuTracking.getInstance(this).reportAppDownloadGoal(this.getPackageName(), -1);

		// Init GA(google analytics)
		this.easyTracker = EasyTracker.getInstance(context);

		// add for fb begin
		uiHelper = new UiLifecycleHelper(this, null);
		// uiHelper has to exist after this point, because facebookShare, onActivityResult and
		// onDestroy all call it.
		uiHelper.onCreate(savedInstanceState);

		// add for fb end

		// add for apps flyer begin
		String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"; // AppsFlyer Key
		String FB_APP_ID = "YOUR_FACEBOOK_APP_ID"; // Facebook ID
		AppEventsLogger.activateApp(this, FB_APP_ID);
		AppsFlyerLib.setAppsFlyerKey(AF_DEV_KEY);
		AppsFlyerLib.setCurrencyCode("USD");
		// The key and the currency are set before sendTracking, so the launch report uses them.
		AppsFlyerLib.sendTracking(getApplicationContext());

		// add for apps flyer end

	}

	public void showAssistant(String serverId) {
	}

	public boolean isLoginned() {
		return Config.isLoginDone;
	}

	public void login() {
		Log.d("MainActivity", "login()");
		Runnable loginRun = new Runnable() {
			@Override
			public void run() {
				PlatformUtil.getInstance().login(context);
			}
		};
		// login may be called from any thread, so the platform login is posted to the UI thread.
		runOnUiThread(loginRun);
		return;
	}

	public void onLoginFailed(String error) {
	}

	private void alert(String message) {
	}

	@Override
	public void charge(String serverId, int amount, String callbackMsg, String productName) {
	}

	@Override
	public void charge(String serverId, int amount, String callbackMsg, String productName, String roleName,
			String level, String tongName) {
		Log.d("MainActivity", tongName);
		// Of the charge arguments, only tongName reaches the platform, as the game server. The
		// purchase outcome arrives later through billingResultListener, not as a return value
		// here.
		PlatformUtil.getInstance().setGameServer(this, tongName);
		PlatformUtil.getInstance().setPaymentFinishCloseView(true);
		PlatformUtil.getInstance().startToBilling(this);
		// extend
		easyTracker.send(MapBuilder.createEvent("跳转", "点击", "pay_button", null).build());
	}

	@Override
	public void enterGameLog(String serverId, String roleName, String roleLevel, String uid) {
	}

	@Override
	public void createRoleLog(String roleName, String serverId, String userName, String uid) {
		// add report for data analytics
		String label = serverId + "_" + userName + "_" + roleName + "_" + uid;

		// The label joins server, user, role and uid with underscores; for example, server 3, user
		// u1, role r1 and uid 42 give 3_u1_r1_42.
		easyTracker.send(MapBuilder.createEvent("Role", // Category (required)
				"RoleCreated", // Action (required)
				label, // Label (optional)
				null) // Value (optional)
				.build());
		AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "Role", "RoleCreated");
	}

	@Override
	public void onResume() {
		// The navigation bar is shown on resume and hidden on pause, each time before the
		// superclass call.
		PlatformUtil.getInstance().showNavigationbar(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d("MainActivity", "onResume");
		PlatformUtil.getInstance().invisibleNavigationbar(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the receivers, the exit handler and the Facebook helper, so this step expects
		// sdkInit to have created the receivers and uiHelper.
		noticeReceiver.onDestory();
		billingReceiver.onDestory();
		ExitHandler.getInstance().onDestory(this);
		uiHelper.onDestroy();
		super.onDestroy();
	}

	public void exitSdk() {
	}

	public void gotoGameCenter() {
	}

	public void updateVersion() {
	}

	public void clean() {
	}

	public void sendLoginLog(String serverId) {
	}

	public void smallActivate() {
	}

	public void activityOpenLog() {
	}

	public void activityBeforeLoginLog() {
	}

	public void loginForm() {
	}

	public void shareToTimeLine(String path, String title, String content, String androidMkt, String androidExe,
			String iosMkt, String iosExe, int width, int height) {
	}

	public void openWeb(String url) {
		Log.d("MainActivity", "open web url " + url);
		Intent intent = new Intent();
		// A VIEW intent lets the system pick an app for the URL; if no app can handle it,
		// startActivity throws ActivityNotFoundException, and this method does not catch it.
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		startActivity(intent);
	}

	public void callGM() {
	}

	public void facebookShare(String link, String name, String caption, String pic, String desc) {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// A failure here is only printed, and sharing still goes on.
			for (Signature signature : info.signatures) {
				// Each signing certificate is hashed with SHA and logged in Base64, which is the
				// key-hash form that Facebook login setup uses.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("MainActivity", getPackageName() + " Key Hash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		try {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this).setName(name).setCaption(caption)
					.setDescription(desc).setLink(link).setPicture(pic).build();
			// Tracking the pending call lets uiHelper match the dialog result that
			// onActivityResult forwards to it.
			uiHelper.trackPendingDialogCall(shareDialog.present());
		} catch (FacebookException e) {
			Log.d("MainActivity", "facebook was not installed!");
		}

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding here, after the superclass call, is how results of the Facebook share dialog
		// reach uiHelper.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void roleLevelLog(String roleLevel, String roleName, String gameUid, String serverId) {
		Log.d("MainActivity", "roleLevel:" + roleLevel + " roleName:" + roleName + " uid:" + gameUid + " serverId:"
				+ serverId);
		// A non-numeric level leaves 0, so no event is sent.
		int levelNumber = 0;
		try {
			levelNumber = Integer.parseInt(roleLevel);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Only level 5 exactly is reported. "5" and "05" both parse to 5 and send the event, while
		// "6" does not; the label joins server, role, uid and the raw level string.
		if (levelNumber == 5) {
			String label = serverId + "_" + roleName + "_" + gameUid + "_" + roleLevel;
			// use data analytics to post
			easyTracker.send(MapBuilder.createEvent("Levelup", // Category (required)
					"Levelup5", // Action (required)
					label, // Label (optional)
					null) // Value (optional)
					.build());
			AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "Levelup", "Levelup5");
		}
	}

}
