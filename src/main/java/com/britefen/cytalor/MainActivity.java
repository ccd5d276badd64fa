/*
 * Adapts the game's Unity activity to a login and payment platform, Google Analytics, Facebook
 * sharing and download tracking. The parent's onCreate calls sdkInit, which fills context, the two
 * receivers, easyTracker and uiHelper; most other methods read those fields, so they are usable
 * only after onCreate. Login outcomes write the user name, uid, token and login flag into static
 * Config fields, and isLoginned later reads that flag. Many overrides of the parent's abstract
 * hooks have empty bodies, so calls from Unity to them do nothing here.
 */
package com.britefen.cytalor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.britefen.burningblade.BuildConfig;
import com.britefen.utils.Config;
import com.britefen.utils.MogoMainActivityParent;
import com.avazu.tracking.AvazuTracking;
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

/**
 * Binds the Cytalor platform to the Unity activity. Login and billing results reach this class
 * through the receivers created in sdkInit, and are passed on to Unity through the parent's
 * onLogin* callbacks.
 */
public class MainActivity extends MogoMainActivityParent
{

	/**
	 * Null until sdkInit creates it with billingResultListener; onDestroy releases it through
	 * onDestory.
	 */
	private BillingReceiver			billingReceiver;

	/**
	 * Null until sdkInit creates it with noticeListener; onDestroy releases it through onDestory.
	 */
	private NoticeReceiver			noticeReceiver;

	/**
	 * Set to this activity in sdkInit; the listeners and switchAccount pass it to LoginUtil and
	 * PlatformUtil.
	 */
	private Context					context;

	/**
	 * Created in sdkInit with no status callback; it is fed onCreate, onActivityResult and
	 * onDestroy, which lets it follow the share dialog registered in facebookShare.
	 */
	private UiLifecycleHelper		uiHelper;

	/**
	 * Tracker cached in sdkInit for the purchase item and the pay event; onStart and onStop fetch
	 * the instance again themselves.
	 */
	private EasyTracker				easyTracker;

	private static final String		CAMPAIGN_SOURCE_PARAM	= "utm_source";

	/**
	 * Builds campaign fields for the app-view hit sent in onStart. A URI with authority shop and
	 * no utm_source query parameter gives medium referral and source shop. A URI carrying
	 * utm_source is parsed as a whole. A URI with neither gives an empty map.
	 */
	Map<String, String> getReferrerMapFromUri(Uri uri)
	{
		MapBuilder paramMap = new MapBuilder();
		// If no URI, return an empty Map.
		if (uri == null)
		{
			return paramMap.build();
		}
		// Source is the only required campaign field. No need to continue if not
		// present.
		if (uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null)
		{
			// MapBuilder.setCampaignParamsFromUrl parses Google Analytics
			// campaign ("UTM") parameters from a string URL into a Map that can
			// be set on the Tracker.
			paramMap.setCampaignParamsFromUrl(uri.toString());
		}
		// If no source parameter, set authority to source and medium to
		// "referral".
		else if (uri.getAuthority() != null)
		{
			// &cm and &cs are the Analytics parameter keys for campaign medium and campaign
			// source.
			paramMap.set("&cm", "referral");
			paramMap.set("&cs", uri.getAuthority());
		}
		return paramMap.build();
	}

	/**
	 * super.onStart runs first, which also runs the parent's log line. The activity is then
	 * reported as started, and one app-view hit is sent, tagged with campaign data from the
	 * launching intent's data URI; null data adds no campaign fields.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		Intent intent = this.getIntent();
		Uri uri = intent.getData();

		EasyTracker.getInstance(this).send(MapBuilder.createAppView().setAll(getReferrerMapFromUri(uri)).build());
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Reports the stop that matches activityStart in onStart.
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Receives platform login notices. LOGINSUCCESS and REGISTERSUCCESS both copy the user name,
	 * uid and token from LoginUtil into Config, set the login flag and tell Unity with an empty
	 * string. Cancel and failure are forwarded to Unity. EXITACCOUNT relaunches the game through
	 * restartGame. Other codes are ignored.
	 */
	NoticeReceiver.NoticeListener	noticeListener		= new NoticeReceiver.NoticeListener()
												{

													@Override
													public void
															noticeResult(
																	int result)
													{
														switch (result)
														{
														case Constants.LOGINSUCCESS:
															Log.i("teebikgame",
																	"--------------LOGINSUCCESS");

															Config.username = LoginUtil
																	.getInstance()
																	.getUserName(
																			context);
															Config.suid = LoginUtil
																	.getInstance()
																	.getUid(
																			context)
																	.toString();
															Config.token = LoginUtil
																	.getInstance()
																	.getToken(
																			context);
															// isLoginned returns this flag; nothing in this
															// class sets it back to false.
															Config.isLoginDone = true;
															onLoginDone("");
															break;
														case Constants.LOGINCANCEL:
															Log.i("teebikgame",
																	"--------------LOGINCANCEL");
															onLoginCancel("");
															break;
														case Constants.LOGINFAILED:
															Log.i("teebikgame",
																	"--------------LOGINFAILED");
															onLoginFail("LOGINFAILED");
															break;
														case Constants.REGISTERSUCCESS:
															Log.i("teebikgame",
																	"--------------REGISTERSUCCESS");
															Config.username = LoginUtil
																	.getInstance()
																	.getUserName(
																			context);
															Config.suid = LoginUtil
																	.getInstance()
																	.getUid(
																			context)
																	.toString();
															Config.token = LoginUtil
																	.getInstance()
																	.getToken(
																			context);
															Config.isLoginDone = true;
															onLoginDone("");
															break;
														case Constants.EXITACCOUNT:
															Log.i("teebikgame",
																	"--------------EXITACCOUNT");
															// restartGame schedules a relaunch about two seconds
															// later and finishes this activity, so play after
															// the account exit starts from a new activity.
															restartGame();
															break;
														case Constants.GAMESERVERNOTEXIST:
															Log.i("teebikgame",
																	"--------------GAMESERVERNOTEXIST");
															// This goes to the empty onLoginFailed below, not
															// the parent's onLoginFail, so Unity gets no message
															// for this code.
															onLoginFailed("GAMESERVERNOTEXIST");
															break;
														default:
															break;
														}
													}
												};

	/**
	 * Handles purchase results. Every result is logged. Only a successful one is logged in detail
	 * and sent to Analytics as one item hit with quantity 1. A failed result produces no hit and
	 * nothing is sent to Unity.
	 */
	BillingReceiver.BillingResultListener	billingResultListener	= new BillingReceiver.BillingResultListener()
													{

														@Override
														public void
																billingResult(
																		PaymentInfo paymentInfo,
																		IabResult result)
														{
															Log.i("teebikgame",
																	"--------------IabResult = "
																			+ result.getResponse()
																			+ "----getMessage = "
																			+ result.getMessage());

															if (result.isSuccess())
															{
																Log.i("teebikgame",
																		"--------------getOrderId = "
																				+ paymentInfo
																						.getPurchase()
																						.getOrderId());
																Log.i("teebikgame",
																		"--------------getPackageName = "
																				+ paymentInfo
																						.getPurchase()
																						.getPackageName());
																Log.i("teebikgame",
																		"--------------getSku = "
																				+ paymentInfo
																						.getSkuDetails()
																						.getSku());
																Log.i("teebikgame",
																		"--------------getPrice = "
																				+ paymentInfo
																						.getSkuDetails()
																						.getPrice());
																Log.i("teebikgame",
																		"--------------getPrice_currency_code = "
																				+ paymentInfo
																						.getSkuDetails()
																						.getPrice_currency_code());

																// result unused; the parent's override logs the package name
																MainActivity.this.getPackageName();

																// Double.valueOf needs getPrice to be plain numeric
																// text such as 0.99. Any other text throws
																// NumberFormatException here, after the log lines
																// above have already run.
																easyTracker
																		.send(MapBuilder
																				.createItem(
																						paymentInfo
																								.getPurchase()
																								.getOrderId(), // (String) Order ID.
																						paymentInfo
																								.getSkuDetails()
																								.getTitle(), // (String) Product name.
																						paymentInfo
																								.getSkuDetails()
																								.getSku(), // (String) Product SKU.
																						paymentInfo
																								.getSkuDetails()
																								.getType(), // (String) Product category.
																						Double.valueOf(paymentInfo
																								.getSkuDetails()
																								.getPrice()), // Product price.
																						1l, // Quantity.
																						paymentInfo
																								.getSkuDetails()
																								.getPrice_currency_code()) // (String) Currency unit of the sale.
																				.build());

															}

														}
													};

	@Override
	public void showAssistant(String serverId)
	{

	}

	@Override
	public void updateVersion()
	{
	}

	/**
	 * Reads a static flag, so it stays true across new instances of this activity within the same
	 * process.
	 */
	@Override
	public boolean isLoginned()
	{
		return Config.isLoginDone;
	}

	/**
	 * Only opens the platform login UI; the outcome arrives later through noticeListener.
	 */
	@Override
	public void login()
	{
		Log.d("MainActivity", "login()");
		PlatformUtil.getInstance().login(this);
	}

	@Override
	public void charge(String productId, int count, String serverId,
			String productName)
	{

	}

	/**
	 * Of all the arguments, only productName is used, and it is passed to setGameServer. Both
	 * configuration calls come before startToBilling so they are in place when billing begins. The
	 * result arrives later through billingResultListener, while the Analytics event records the
	 * tap before any result is known.
	 */
	@Override
	public void charge(String productId, int count, String gameServerId,
			String price, String gameServerName, String exchange,
			String productName)
	{
		Log.d("MainActivity", productName);
		PlatformUtil.getInstance().setGameServer(this, productName);
		PlatformUtil.getInstance().setPaymentFinishCloseView(true);
		PlatformUtil.getInstance().startToBilling(this);

		easyTracker
				.send(MapBuilder
						.createEvent("跳转",
								"点击",
								"pay_button", null)
						.build());
	}

	@Override
	public void sendLoginLog(String serverId)
	{

	}

	@Override
	public void switchAccount()
	{
		Log.d("MainActivity", "switchAccount()");
		// Posted with runOnUiThread so that logout and then the login UI run on the main thread,
		// in that order, even when this is called from another thread.
		Runnable switchAccountRun = new Runnable()
		{
			@Override
			public void run()
			{
				/** 跳转到登陆页面 **/
				LoginUtil.getInstance().logout(context, false);
				PlatformUtil.getInstance().login(context);
			}
		};
		runOnUiThread(switchAccountRun);
	}

	@Override
	public void facebookShare(String link, String name, String caption,
			String picture, String description)
	{
		// Logs the Base64 SHA-1 digest of each signing certificate, then opens the Facebook share
		// dialog. The two try blocks are separate, so a failure while hashing does not stop the
		// share.
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(),
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures)
			{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("MainActivity", getPackageName()
						+ " Key Hash: "
						+ Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		try
		{
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
					this)
					.setName(name)
					.setCaption(caption)
					.setDescription(description)
					.setLink(link)
					.setPicture(picture)
					.build();
			// Registering the pending call lets uiHelper match the result that returns through
			// onActivityResult.
			uiHelper.trackPendingDialogCall(shareDialog.present());
		} catch (FacebookException ex)
		{
			// Any FacebookException from building or presenting the dialog is logged and the share
			// is dropped.
			Log.d("MainActivity", "facebook was not installed!");
		}
	}

	@Override
	public void shareToTimeLine(String path, String title, String content,
			String androidMkt, String androidExe, String iosMkt,
			String iosExe, int width, int height)
	{
	}

	@Override
	public void gotoGameCenter()
	{

	}

	@Override
	protected void sdkInit(Bundle savedInstanceState)
	{
		// Called from the parent's onCreate before activityOpenLog. context must be set before the
		// receivers are built with it, and uiHelper.onCreate must get the saved-state bundle on
		// every creation.
		Log.d("MainActivity", "sdk init");

		context = MainActivity.this;

		noticeReceiver = new NoticeReceiver(context, noticeListener);
		billingReceiver = new BillingReceiver(context, billingResultListener);

		// 设置调试模式
		Boolean debugEnable = BuildConfig.DEBUG;
		String debugHost = "sdk.android.cytalor.com";
		PlatformUtil.getInstance().setEnableDebug(debugEnable);

		Log.d("MainActivity", "debugEnable: " + debugEnable);
		Log.d("MainActivity", "debugHost: " + debugHost);

		// 设置调试的Host地址
		PlatformUtil.getInstance().setDebugHost(debugHost);

		// Runs on each activity creation, using the package name from the parent's logging
		// override.
		AvazuTracking.getInstance(this).reportAppDownloadGoal(getPackageName(), -1);

		easyTracker = EasyTracker.getInstance(context);

		// With a null callback, session state changes are not reported to this activity.
		uiHelper = new UiLifecycleHelper(this, null);  
        
        uiHelper.onCreate(savedInstanceState);  
		
	}

	@Override
	public void roleLevelLog(String roleLevel, String roleName, String uid,
			String serverId)
	{

		// Only logs the four values; no platform or analytics call is made.
		Log.d("MainActivity", "roleLevel:" + roleLevel + " roleName:" + roleName
				+ " uid:" + uid
				+ " serverId:" + serverId);
	}

	@Override
	public void createRoleLog(String roleName, String serverId, String userName,
			String uid)
	{
	}

	@Override
	public void clean()
	{

	}

	/**
	 * Not an override; only the GAMESERVERNOTEXIST case in noticeListener calls it.
	 */
	public void onLoginFailed(String message)
	{
	}

	private void alert(String msg)
	{

	}

	@Override
	public void exitSdk()
	{
	}


	@Override
	public void enterGameLog(String serverId, String roleName,
			String roleLevel, String uid)
	{
	}

	@Override
	public void onPause()
	{
		Log.d("MainActivity", "onResume");
		// The navigation bar is handled before super.onPause, which then runs the parent's
		// notification setup.
		PlatformUtil.getInstance().invisibleNavigationbar(this);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// The navigation bar is shown before super.onResume, which then stops the parent's
		// notifications.
		PlatformUtil.getInstance().showNavigationbar(this);
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// The receivers and uiHelper are released before super.onDestroy. All of them come from
		// sdkInit, so this relies on sdkInit having completed.
		noticeReceiver.onDestory();
		billingReceiver.onDestory();
		ExitHandler.getInstance().onDestory(this);
		uiHelper.onDestroy();

		super.onDestroy();
	}

	@Override
	public void openWeb(String webURL)
	{
		Log.d("MainActivity", "open web url " + webURL);
		// Opens the URL in whichever app handles ACTION_VIEW for it; if no app can, startActivity
		// throws ActivityNotFoundException.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(webURL);
		intent.setData(content_url);
		startActivity(intent);
	}

	@Override
	public void callGM()
	{

	}

	@Override
	public void activityOpenLog()
	{

	}

	@Override
	public void activityBeforeLoginLog()
	{

	}

	@Override
	public void loginForm()
	{

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// uiHelper needs every activity result so a dialog started in facebookShare can finish its
		// call.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void smallActivate()
	{

	}

}
