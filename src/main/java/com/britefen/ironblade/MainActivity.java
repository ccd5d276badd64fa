/*
 * Bridges the game's host activity to a login and billing platform SDK and to several analytics
 * trackers. sdkInit sets the shared context, registers two receivers and creates the tracker and
 * Facebook helper that later code reads, so it must have run before any callback, charge or log
 * method does. Login and charge requests post platform calls onto the UI thread. Results come back
 * through noticeListener and billingResultListener, which write static Config fields, call the
 * parent's login callbacks and send events. The lifecycle overrides forward to the trackers and
 * platform and release the receivers on destroy.
 */
package com.britefen.ironblade;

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
	private NoticeReceiver noticeReceiver;
	private BillingReceiver billingReceiver;
	
	/**
	 * Assigned to this in sdkInit; the listeners pass it to LoginUtil, so a notice arriving before
	 * sdkInit would hand LoginUtil a null context.
	 */
	private Context context;
	/**
	 * Null until sdkInit runs; the register, purchase, charge and role events all dereference it.
	 */
	private EasyTracker easyTracker;
	/**
	 * Created in sdkInit and fed onActivityResult and onDestroy so that a share dialog started in
	 * facebookShare can finish its pending call.
	 */
	private UiLifecycleHelper uiHelper;
	
	

	/**
	 * 回调通知登录相关信息
	 */
	NoticeReceiver.NoticeListener noticeListener = new NoticeReceiver.NoticeListener() {

		// Login success and register success both copy name, uid and token into static Config and
		// set isLoginDone before onLoginDone, so isLoginned already reports true inside that
		// callback. getUid's result is dereferenced with toString, so a null uid throws here.
		@Override
		public void noticeResult(int noticeType) {
			switch (noticeType) {
			case Constants.LOGINSUCCESS:
				Log.i("teebikgame", "--------------LOGINSUCCESS");
				Config.username = LoginUtil.getInstance().getUserName(context);
				Config.suid = LoginUtil.getInstance().getUid(context).toString();
				Config.token = LoginUtil.getInstance().getToken(context);
				Config.isLoginDone = true;
				MainActivity.this.onLoginDone("");
				
				break;

			case Constants.LOGINFAILED:
				Log.i("teebikgame", "--------------LOGINFAILED");
				MainActivity.this.onLoginFail("LOGINFAILED");
				break;

			case Constants.REGISTERSUCCESS:
				Log.i("teebikgame", "--------------REGISTERSUCCESS");
				Config.username = LoginUtil.getInstance().getUserName(context);
				Config.suid = LoginUtil.getInstance().getUid(context).toString();
				Config.token = LoginUtil.getInstance().getToken(context);

				Config.isLoginDone = true;
				MainActivity.this.onLoginDone("");

				// Only the register case reports to analytics, labelled with the username just
				// read into Config.
				easyTracker.send(MapBuilder
					      .createEvent("Register",     // Event category (required)
					                   "Register",  // Event action (required)
					                   Config.username,   // Event label
					                   null)            // Event value
					      .build()
					  );
								
				AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "Register", "Register");
				
				break;

			case Constants.GAMESERVERNOTEXIST:
				Log.i("teebikgame", "--------------GAMESERVERNOTEXIST");
				MainActivity.this.onLoginFailed("GAMESERVERNOTEXIST");
				break;

			case Constants.EXITACCOUNT:
				Log.i("teebikgame", "--------------EXITACCOUNT");
				restartGame();
				
				break;

			case Constants.LOGINCANCEL:
				Log.i("teebikgame", "--------------LOGINCANCEL");
				MainActivity.this.onLoginCancel("");
				break;

			default:
				break;
			}

		}

	};

	/**
	 * 回调通知充值相关信息
	 */
	BillingReceiver.BillingResultListener billingResultListener = new BillingReceiver.BillingResultListener() {

		// Only a successful result is logged in detail and reported; a failure produces just the
		// first log line.
		@Override
		public void billingResult(PaymentInfo info, IabResult iabResult) {

			Log.i("teebikgame", "--------------IabResult = " + iabResult.getResponse() + "----getMessage = " + iabResult.getMessage());
			if(iabResult.isSuccess()){
				Log.i("teebikgame", "--------------getOrderId = " + info.getPurchase().getOrderId());
				Log.i("teebikgame", "--------------getPackageName = " + info.getPurchase().getPackageName());
				Log.i("teebikgame", "--------------getSku = " + info.getSkuDetails().getSku());
				Log.i("teebikgame", "--------------getPrice = " + info.getSkuDetails().getPrice());
				Log.i("teebikgame", "--------------getPrice_currency_code = " + info.getSkuDetails().getPrice_currency_code());

				getPackageName();
				
				// getPrice must be a plain decimal string such as "0.99" because Double.valueOf
				// parses it; any other form throws NumberFormatException out of this listener.
				easyTracker.send(MapBuilder
					    .createItem(info.getPurchase().getOrderId(),       // (String) Transaction ID
					                info.getSkuDetails().getTitle(),   // (String) Product Name
					                info.getSkuDetails().getSku(),   // (String) Product SKU
					                info.getSkuDetails().getType(),            // (String) Product category
					                Double.valueOf(info.getSkuDetails().getPrice()),                   // (Double) Product price
					                1L,                   // (Long) Product quantity
					                info.getSkuDetails().getPrice_currency_code())   // (String) Currency code
					    .build()
					);
				
				// The currency is set before the purchase event so the amount sent next is tagged
				// with the purchase currency rather than the USD set in sdkInit.
				AppsFlyerLib.setCurrencyCode(info.getSkuDetails().getPrice_currency_code());
				AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "Purchase", info.getSkuDetails().getPrice());
			}

		}
	};
	
	
	/**
	 * getAuthority includes any port, so a URI with host h and port 8080 and no utm_source records
	 * &cs as "h:8080". A URI with neither utm_source nor an authority yields an empty map, the
	 * same as null.
	 */
	Map<String, String> getReferrerMapFromUri(Uri uri) {
	    MapBuilder paramMap = new MapBuilder();

	    // If no URI, return an empty Map.
	    if (uri == null) {
	      return paramMap.build();
	    }

	    // Campaign parameters in the URI are used directly;
	    // otherwise the URI host is recorded as a referral source.
	    if (uri.getQueryParameter("utm_source") != null) {
	      paramMap.setCampaignParamsFromUrl(uri.toString());
	    } else if (uri.getAuthority() != null) {
	      paramMap.set("&cm", "referral");
	      paramMap.set("&cs", uri.getAuthority());
	    }

	    return paramMap.build();
	  }
	
	private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
	

	/**
	 * An app-view hit is sent on every start, carrying referrer fields taken from the data URI of
	 * the launching intent.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
	    EasyTracker.getInstance(this).activityStart(this);
	    
	    Intent referralIntent = getIntent();
	    Uri data = referralIntent.getData();

	    // MapBuilder.createAppView() builds up a Map representing an AppView hit, which is sent.
	    EasyTracker.getInstance(this).send(MapBuilder.createAppView().setAll(getReferrerMapFromUri(data)).build());
	    
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * context is set before the receivers are built because their listeners read it. The debug
	 * host is passed to the platform whether or not debugging is enabled.
	 */
	@Override
	protected void sdkInit(Bundle state) {
		Log.d("MainActivity", "sdk init");
		context = this;
		noticeReceiver = new NoticeReceiver(context, noticeListener);
		billingReceiver = new BillingReceiver(context, billingResultListener);

		// 是否开启调试
		Boolean debugEnable = BuildConfig.DEBUG;
		String debugHost = "sdk.android.cytalor.com";

		PlatformUtil.getInstance().setEnableDebug(debugEnable);

		Log.d("MainActivity", "debugEnable: " + debugEnable);
		Log.d("MainActivity", "debugHost: " + debugHost);
		// 设置测试服地址
		PlatformUtil.getInstance().setDebugHost(debugHost);
		
		AvazuTracking.getInstance(this).reportAppDownloadGoal(this.getPackageName(), -1);

		easyTracker = EasyTracker.getInstance(context);
		
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(state);
		
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
		AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
		AppsFlyerLib.setCurrencyCode("USD");
		AppsFlyerLib.sendTracking(getApplicationContext());


	}

	/**
	 * Logout and login run in one Runnable, so the new login starts only after logout has
	 * returned.
	 */
	@Override
	public void switchAccount() {
		Log.d("MainActivity", "switchAccount()");
		Runnable mTask = new Runnable() {
			@Override
			public void run() {
				LoginUtil.getInstance().logout(context, false);
				PlatformUtil.getInstance().login(context);
			}
		};

		runOnUiThread(mTask);
	}

	@Override
	public void gotoGameCenter() {
	}

	@Override
	public void loginForm() {
	}

	/**
	 * runOnUiThread runs the task at once when already on the UI thread and posts it otherwise.
	 */
	@Override
	public void login() {
		Log.d("MainActivity", "login()");
		Runnable mTask = new Runnable() {
			@Override
			public void run() {
				PlatformUtil.getInstance().login(context);
			}
		};

		runOnUiThread(mTask);
	}

	@Override
	public void charge(String serverId, int amount, String callbackMsg, String productName) {
	}

	/**
	 * Of the arguments, only tongName is used here, as the server name. The product details arrive
	 * later through billingResultListener, and the click event below is sent as soon as
	 * startToBilling returns, whatever the payment outcome.
	 */
	@Override
	public void charge(String serverId, int amount, String callbackMsg, String productName,
			String roleName, String level, String tongName) {
		Log.d("MainActivity", tongName);
		
		// 遵循新渠道支付规范 serverName 为服务器名称不带数字的字符串 如：服务器1 的服务器名为：服务器
		PlatformUtil.getInstance().setGameServer(MainActivity.this, tongName);
		// 是否需要支付成功之后自动关闭满意度调查界面
		PlatformUtil.getInstance().setPaymentFinishCloseView(true);
		// 调起充值界面
		// 在充值界面进页面之前是无法获取充值信息的，所以渠道生成的订单号不能在这调用接口定义 道具名称 等，也要放入充值回调中来处理，获取充值窗口返回的商品信息
		PlatformUtil.getInstance().startToBilling(this);
		
		easyTracker.send(MapBuilder
			      .createEvent("\u8df3\u8f6c",     // Event category (required)
			                   "\u70b9\u51fb",  // Event action (required)
			                   "pay_button",   // Event label
			                   null)            // Event value
			      .build()
			  );

	}

	@Override
	public void showAssistant(String serverId) {
	}

	/**
	 * Reads the static flag set by noticeListener; nothing in this class sets it back to false.
	 */
	@Override
	public boolean isLoginned() {
		return Config.isLoginDone;
	}

	@Override
	public void updateVersion() {
	}

	@Override
	public void exitSdk() {
	}

	@Override
	public void clean() {
	}

	/**
	 * Hashing failures are caught and only printed, so sharing still proceeds. Base64.DEFAULT
	 * appends a newline to each logged hash.
	 */
	@Override
	public void facebookShare(String link, String name, String caption, String pic, String desc){
		// Logs the key hash of each signing certificate
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("MainActivity", getPackageName() + " Key Hash: "+ 
				Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		try{
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
			       .setName(name)
			       .setCaption(caption)
			       .setDescription(desc)
			       .setLink(link)
			       .setPicture(pic)
			       .build();
			// Passing the pending call to uiHelper lets onActivityResult route the dialog's result
			// back to it.
			uiHelper.trackPendingDialogCall(shareDialog.present());
		}catch(FacebookException ex){
			Log.d("MainActivity", "facebook was not installed!");
		}
	}

	@Override
	public void smallActivate() {
		
	}

	@Override
	public void sendLoginLog(String serverId) {
		
	}

	@Override
	public void enterGameLog(String serverId, String roleName, String roleLevel,
			String uid) {
		
	}

	@Override
	public void activityOpenLog() {
	
	}


	@Override
	public void activityBeforeLoginLog() {
		
	}


	@Override
	public void createRoleLog(String roleName, String serverId, String userName,
			String uid) {
		// A part that itself contains "_" makes the label ambiguous.
		String label = serverId+"_"+userName+"_"+roleName+"_"+uid;
		 easyTracker.send(MapBuilder
			      .createEvent("Role",     // Event category (required)
			                   "RoleCreated",  // Event action (required)
			                   label,   // Event label
			                   null)            // Event value
			      .build()	
		);
			
		AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "Role", "RoleCreated");
	}

	@Override
	public void roleLevelLog(String roleLevel, String roleName, String uid,
			String serverId) {
		Log.d("MainActivity", "roleLevel:"+roleLevel+" roleName:"+roleName+" uid:"+uid+" serverId:"+serverId );
		
		// A non-numeric level leaves 0 and no event is sent.
		int levelNum = 0;
		try {
			levelNum = Integer.parseInt(roleLevel);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if( levelNum==5 ){

			String label = serverId+"_"+roleName+"_"+uid+"_"+roleLevel;
			 easyTracker.send(MapBuilder
				      .createEvent("Levelup",     // Event category (required)
				                   "Levelup5",  // Event action (required)
				                   label,   // Event label
				                   null)            // Event value
				      .build()	
			);
				
			AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "Levelup", "Levelup5");
		}
	}

	@Override
	public void callGM() {
		
	}

	/**
	 * The navigation bar is shown before super.onResume, and onPause hides it before
	 * super.onPause.
	 */
	@Override
	public void onResume(){
		PlatformUtil.getInstance().showNavigationbar(this);
		
		super.onResume();
	}
	
    @Override
    public void onPause() {
		Log.d("MainActivity", "onResume");
        PlatformUtil.getInstance().invisibleNavigationbar(this);

        super.onPause();
    }
	
	/**
	 * The receivers and uiHelper exist only after sdkInit, so destroying an activity whose sdkInit
	 * never ran throws here.
	 */
	@Override
	protected void onDestroy() {
		noticeReceiver.onDestory();
		billingReceiver.onDestory();
		ExitHandler.getInstance().onDestory(this);
		uiHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
    }
	
	private void alert(String message) {
	}
	
	@Override
	public void shareToTimeLine(String path, String title, String content, String androidMkt, String androidExe, String iosMkt, String iosExe, int width, int height) {
	}
	
	/**
	 * GAMESERVERNOTEXIST notices are routed here, and the body is empty, so that notice results
	 * only in its log line.
	 */
	public void onLoginFailed(String errorMsg) {
	}

	/**
	 * Uri.parse does not validate the string. If no installed app handles the VIEW intent,
	 * startActivity throws ActivityNotFoundException.
	 */
	@Override
	public void openWeb(String url) {
		Log.d("MainActivity", "open web url "+url);
		Intent i = new Intent();
		i.setAction("android.intent.action.VIEW");    
		Uri content_url = Uri.parse(url);   
		i.setData(content_url);  
		startActivity(i);	
	}
}
