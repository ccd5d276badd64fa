/*
 * Wraps the app's default SharedPreferences as typed get and set pairs, one "tb_" key per value.
 * Each setter opens a fresh editor and calls commit(), so the write is synchronous and the method
 * returns whether it succeeded. Each getter returns a fixed default when the key is absent: -1 for
 * the login type, 0 for the navigation coordinates and an empty string for every text value. The
 * credential, uid, token, device-id and pay-list setters are protected, so only this package or
 * subclasses can write them; the game server, version code and navigation values are public both
 * ways.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {
	/**
	 * PlatformUtil.login and canSilentLogin read this value, and the network tasks send it as the
	 * "type" field.
	 */
	protected static boolean setLoginType(Context context, int loginType) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("tb_login_type", loginType);
		return editor.commit();
	}

	/**
	 * The -1 default sends PlatformUtil.login to its default branch and makes canSilentLogin
	 * return false.
	 */
	public static int getLoginType(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getInt("tb_login_type", -1);
	}

	/**
	 * With login type 1, canSilentLogin needs both this and the password to be non-empty.
	 */
	protected static boolean setUsername(Context context, String username) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tb_username", username);
		return editor.commit();
	}

	protected static String getUsername(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("tb_username", "");
	}

	/**
	 * Storing an empty string here has the same effect on canSilentLogin as never storing a
	 * password.
	 */
	protected static boolean setPassword(Context context, String password) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tb_password", password);
		return editor.commit();
	}

	protected static String getPassword(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("tb_password", "");
	}

	protected static boolean setUid(Context context, String uid) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tb_uid", uid);
		return editor.commit();
	}

	protected static String getUid(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("tb_uid", "");
	}

	protected static boolean setToken(Context context, String token) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tb_token", token);
		return editor.commit();
	}

	protected static String getToken(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("tb_token", "");
	}
	
	/**
	 * Kept as a string, so callers compare or parse it themselves; the default is an empty string.
	 */
	public static boolean setVersionCode(Context context, String versioncode) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tb_versioncode", versioncode);
		return editor.commit();
	}

	public static String getVersionCode(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("tb_versioncode", "");
	}
	
	/**
	 * Kept under a different key from the list written by setGPPayList, so the two lists never
	 * overwrite each other.
	 */
	protected static boolean setTBPayList(Context context, String paylist) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tb_paylist", paylist);
		return editor.commit();
	}

	public static String getTBPayList(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("tb_paylist", "");
	}

	/**
	 * An empty string means no list has been stored yet.
	 */
	protected static boolean setGPPayList(Context context, String paylist) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tb_googleplaypaylist", paylist);
		return editor.commit();
	}

	public static String getGPPayList(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("tb_googleplaypaylist", "");
	}
	
	public static boolean setNavJson(Context context, String navjson) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tb_navjson", navjson);
		return editor.commit();
	}

	public static String getNavJson(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("tb_navjson", "");
	}
	
	/**
	 * The x and y positions are saved by separate calls, each with its own commit. A position that
	 * was never saved reads as 0,0.
	 */
	public static boolean setNavX(Context context, int x) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("tb_nav_x", x);
		return editor.commit();
	}

	public static int getNavX(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getInt("tb_nav_x", 0);
	}
	
	public static boolean setNavY(Context context, int y) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("tb_nav_y", y);
		return editor.commit();
	}

	public static int getNavY(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getInt("tb_nav_y", 0);
	}
	
	/**
	 * Receives the URL-encoded value from PlatformUtil.setGameServer. The empty default makes the
	 * billing entry points broadcast that no game server exists.
	 */
	public static boolean setGameServer(Context context, String gameserver) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tb_gameserver", gameserver);
		return editor.commit();
	}

	public static String getGameServer(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("tb_gameserver", "");
	}

	/**
	 * The empty default lets a caller tell that no id has been saved yet.
	 */
	protected static boolean setDeviceId(Context context, String deviceId) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tb_device_id", deviceId);
		return editor.commit();
	}

	protected static String getDeviceId(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("tb_device_id", "");
	}
}
