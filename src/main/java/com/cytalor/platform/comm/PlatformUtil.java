/*
 * Keeps process-wide platform state in a lazily created singleton: the game server address, the
 * debug switch and host, and the close-after-payment flag. It also routes login, billing and
 * floating navigation requests to the matching task, activity or window manager. login and
 * canSilentLogin both branch on the stored login type. The billing entry points need a non-empty
 * game server, from memory or preferences, before they start BillingActivity; otherwise they
 * broadcast a status. onDestory tears down the navigation views and service, turns debug off and
 * drops the singleton, so the next getInstance starts from default field values.
 */
package com.cytalor.platform.comm;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.billing.BillingActivity;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.service.NavService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class PlatformUtil {

	/**
	 * Set back to null by onDestory, after which getInstance builds a new object whose gameServer
	 * and debugHost are null and whose flags are false.
	 */
	public static PlatformUtil instance;
	/**
	 * Holds the URL-encoded form set by setGameServer; stays null until then, so getGameServer
	 * falls back to the stored preference.
	 */
	private String gameServer;
	private boolean enableDebug;
	private String debugHost;
	private boolean isCloseView;

	/**
	 * Created on first use; every static caller, including UrlManager and the payment tasks,
	 * shares this one object until onDestory clears it.
	 */
	public static PlatformUtil getInstance() {
		if (instance == null) {
			instance = new PlatformUtil();
		}
		return instance;
	}

	/**
	 * Type 1 and type 2 start a LoginTask that differs only in its second flag. Type 3, any other
	 * value and the -1 that PreferenceHelper returns when nothing is stored all open
	 * PlatformMainActivity.
	 */
	public void login(Context context) {
		int loginType = PreferenceHelper.getLoginType(context);
		switch (loginType) {
		case 1:
			new LoginTask(context, false, false).execute();
			break;
		case 2:
			new LoginTask(context, true, false).execute();
			break;
		case 3:
			Tools.intentActivity(context, PlatformMainActivity.class);
			break;
		default:
			Tools.intentActivity(context, PlatformMainActivity.class);
			break;
		}
	}

	/**
	 * Uses the same task as login type 2 but with the third flag set.
	 */
	public void guestLogin(Context context) {
		LogHelp.i("guestLogin");
		new LoginTask(context, true, true).execute();
	}

	/**
	 * Mirrors the task branches of login. Type 1 needs both a stored username and password, so a
	 * saved username with an empty password gives false. Type 2 is always true, and every other
	 * type is false.
	 */
	public boolean canSilentLogin(Context context) {
		boolean canlogin = false;
		int loginType = PreferenceHelper.getLoginType(context);
		if (loginType == 1) {
			if (!TextUtils.isEmpty(PreferenceHelper.getUsername(context)) && !TextUtils.isEmpty(PreferenceHelper.getPassword(context))) {
				canlogin = true;
				LogHelp.i("canSilentLogin", "true");
			} else {
				LogHelp.i("canSilentLogin", "false");
			}
		} else if (loginType == 2) {
			canlogin = true;
			LogHelp.i("canSilentLogin", "true");
		}
		return canlogin;
	}

	/**
	 * Goes through getGameServer, so a server saved in preferences by an earlier run is enough to
	 * open billing.
	 */
	public void startToBilling(Context context) {
		if (!TextUtils.isEmpty(getGameServer(context))) {
			Intent intent = new Intent(context, BillingActivity.class);
			context.startActivity(intent);
		} else {
			Tools.sendStatusBroadcast(context, Constants.GAMESERVERNOTEXIST);
		}
	}

	/**
	 * Same check as startToBilling, but passes the product id to BillingActivity as the "pay_id"
	 * extra.
	 */
	public void startToSingleBilling(Context context, String productId) {
		if (!TextUtils.isEmpty(getGameServer(context))) {
			Intent intent = new Intent(context, BillingActivity.class);
			intent.putExtra("pay_id", productId);
			context.startActivity(intent);
		} else {
			Tools.sendStatusBroadcast(context, Constants.GAMESERVERNOTEXIST);
		}
	}
	
	public void setPaymentFinishCloseView(boolean isCloseView){
		this.isCloseView = isCloseView;
	}
	
	public boolean isClosePaymentView(){
		return isCloseView;
	}
	
	/**
	 * Does nothing unless LoginUtil reports a logged-in user. The icon is attached with the
	 * application context so it is not tied to the calling activity.
	 */
	public void showNavigationbar(Context context) {
		if (LoginUtil.getInstance().isLogin()) {
			MyWindowManager.getInstance().setVisibleTBIcon(context.getApplicationContext());
		}
	}

	/**
	 * Removes only the icon and uses the context as given. removeNavigationbar removes every view
	 * but leaves NavService running, while onDestoryNavigationbar also stops the service.
	 */
	public void invisibleNavigationbar(Context context) {
		MyWindowManager.getInstance().removeTBIcon(context);
	}

	public void removeNavigationbar(Context context) {
		MyWindowManager.getInstance().removeAllView(context.getApplicationContext());
	}

	public void onDestoryNavigationbar(Context context) {
		MyWindowManager.getInstance().removeAllView(context.getApplicationContext());
		context.stopService(new Intent(context, NavService.class));
	}

	/**
	 * Looks only at the single top task and checks whether its top activity's component string
	 * contains this package name. A null or empty task list gives false.
	 */
	public boolean isInMyApp(Context context) {
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String myPackName = context.getPackageName();
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		boolean isAppInFront = false;
		if (rti != null && rti.size() > 0) {
			if (rti.get(0).topActivity.toString().contains(myPackName)) {
				isAppInFront = true;
			}
		}
		return isAppInFront;
	}

	/**
	 * Cannot be dismissed with back or by touching outside. Both buttons still close it, because
	 * AlertDialog dismisses after a button click; "close" goes through cancel.
	 */
	public void showNetWorkError(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("network error").setCancelable(false).setPositiveButton("ok", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
			}
		}).setNegativeButton("close", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Read by every UrlManager getter on each call to choose between the debug host and the fixed
	 * host.
	 */
	public boolean isEnableDebug() {
		return enableDebug;
	}

	public void setEnableDebug(boolean enableDebug) {
		this.enableDebug = enableDebug;
	}

	public String getDebugHost() {
		return debugHost;
	}

	public void setDebugHost(String debugHost) {
		this.debugHost = debugHost;
	}

	/**
	 * The navigation is torn down before the singleton is dropped. A caller that still holds the
	 * old reference keeps its gameServer and debugHost.
	 */
	public void onDestory(Context context) {
		onDestoryNavigationbar(context);
		enableDebug = false;
		instance = null;
	}

	/**
	 * A non-empty in-memory value wins. Otherwise the "tb_gameserver" preference is returned,
	 * which is an empty string if it was never set.
	 */
	public String getGameServer(Context context) {
		if (!TextUtils.isEmpty(gameServer)) {
			return gameServer;
		}
		return PreferenceHelper.getGameServer(context);
	}

	public void setGameServer(Context context, String gameServerUrl) {
		try {
			gameServer = URLEncoder.encode(gameServerUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// If encoding throws, gameServer keeps its previous value and that value is what gets
		// persisted.
		PreferenceHelper.setGameServer(context, gameServer);
	}
}
