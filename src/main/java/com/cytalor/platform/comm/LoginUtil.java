/*
 * Holds the current session. uid, token and user name are cached in memory and mirrored to
 * PreferenceHelper, and the getters fall back to the stored values when the cache is empty.
 * LoginTask fills it through setJson. logout broadcasts EXITACCOUNT, drops the singleton, wipes
 * the stored account and stops the navigation service.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cytalor.platform.service.NavService;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtil {
	public static LoginUtil instance;
	private String username;
	private String token;
	private String uid;
	private boolean isLogin = false;
	/**
	 * -1 means no login type is known; it is also the value cleanAccount stores.
	 */
	private int loginType = -1;

	public static LoginUtil getInstance() {
		if (instance == null) {
			instance = new LoginUtil();
		}
		return instance;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public void setPassWord(Context context, String password) {
		PreferenceHelper.setPassword(context, password);
	}

	public void setUserName(Context context, String username) {
		this.username = username;
		PreferenceHelper.setUsername(context, username);
	}

	public String getUid(Context context) {

		if (!TextUtils.isEmpty(uid)) {
			return uid;
		}
		return PreferenceHelper.getUid(context);
	}

	private void setUid(String uid, Context context) {
		this.uid = uid;
		PreferenceHelper.setUid(context, uid);
	}

	public String getUserName(Context context) {

		// guest login uses the device id as user name
		if (PreferenceHelper.getLoginType(context) == 2) {
			return Tools.getDeviceID(context);
		} else if (!TextUtils.isEmpty(username)) {
			return username;
		} else {
			return PreferenceHelper.getUsername(context);
		}

	}

	public String getToken(Context context) {

		if (!TextUtils.isEmpty(token))
			return token;

		return PreferenceHelper.getToken(context);
	}

	private void setToken(String token, Context context) {
		this.token = token;
		PreferenceHelper.setToken(context, token);
	}

	/**
	 * If uid or token is absent, getString throws and the login flag is not set, though a uid
	 * already saved stays saved. device_id is applied after username, so when both are present the
	 * device id becomes the stored user name, with an empty password.
	 */
	public void setJson(JSONObject result, Context context) {

		try {

			setUid(result.getString("uid"), context);
			setToken(result.getString("token"), context);

			if (!result.isNull("username")) {
				setUserName(context, result.getString("username"));
				setPassWord(context, result.isNull("password") ? "" : result.getString("password"));
			}

			if (!result.isNull("device_id")) {
				setUserName(context, result.getString("device_id"));
				setPassWord(context, "");
			}
		
			if (!result.isNull("type")) {
				PreferenceHelper.setLoginType(context, result.getInt("type"));
			}

			// Reads the type back from preferences so the in-memory value matches what is stored,
			// including a type set earlier by LoginTask when the response carries none.
			setLoginType(PreferenceHelper.getLoginType(context));
			setLogin(true);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public void onDestory() {

		isLogin = false;
		// Dropping the singleton makes the next getInstance build a fresh object, whose empty
		// cache falls back to preferences.
		instance = null;

	}

	public void cleanAccount(Context context) {
		PreferenceHelper.setUsername(context, "");
		PreferenceHelper.setPassword(context, "");
		PreferenceHelper.setLoginType(context, -1);
		PreferenceHelper.setUid(context, "");
		PreferenceHelper.setToken(context, "");
	}

	public void logout(Context context, boolean isCallback) {

		if (isCallback) {
			Tools.sendStatusBroadcast(context, Constants.EXITACCOUNT);
		}

		onDestory();

		cleanAccount(context);

		PlatformUtil.getInstance().invisibleNavigationbar(context);

		context.stopService(new Intent(context, NavService.class));

	}

}
