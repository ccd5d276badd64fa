/*
 * Stores and looks up localized UI strings in the default shared preferences. setLanguageJson
 * copies a server-supplied JSON object into preferences under keys equal to the STRING_ID constant
 * names. getString reads them back through getLanguageValue and falls back to built-in English
 * text when nothing has been stored yet. The two methods share only those preference keys, so a
 * string added to one must use the same key in the other.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageUtil {

	/**
	 * Each constant's name doubles as its preference key, because Enum.toString returns the name.
	 * Renaming a constant orphans any value already stored under the old name.
	 */
	public enum STRING_ID {
		tb_login_success, 
		tb_login_fail, 
		tb_network_error, 
		tb_pay_success, 
		tb_pay_fail, 
		tb_pull_refresh, 
		tb_pull_loading, 
		tb_release_refresh, 
		tb_dialog_message, 
		tb_refresh,
		tb_close,
		tb_wait,
		tb_billing_unavailable,
		tb_item_unavailable,
		tb_web_error
	}
	
	/**
	 * Maps each id to a lookup with its own English default. The switch covers every constant, so
	 * the initial value is always replaced, and a null id throws NullPointerException from the
	 * switch.
	 */
	public static String getString(Context context,STRING_ID id){
		String value = "";
		switch (id) {
		case tb_login_success:
			value = getLanguageValue(context, STRING_ID.tb_login_success.toString(), "Login success");			
			break;
		case tb_login_fail:
			value = getLanguageValue(context, STRING_ID.tb_login_fail.toString(), "Login failed"); 
			break;
		case tb_network_error:
			value = getLanguageValue(context, STRING_ID.tb_network_error.toString(), "Network error.Please try again."); 
			break;
		case tb_pay_success:
			value = getLanguageValue(context, STRING_ID.tb_pay_success.toString(), "Pay success");
			break;
		case tb_pay_fail:
			value = getLanguageValue(context, STRING_ID.tb_pay_fail.toString(), "Pay fail,Please try again."); 
			break;
		case tb_pull_refresh:
			value = getLanguageValue(context, STRING_ID.tb_pull_refresh.toString(), "Pull to refresh"); 
			break;
		case tb_pull_loading:
			value = getLanguageValue(context, STRING_ID.tb_pull_loading.toString(), "Loading..."); 
			break;
		case tb_release_refresh:
			value = getLanguageValue(context, STRING_ID.tb_release_refresh.toString(), "Release to refresh"); 
			break;
		case tb_dialog_message:
			value = getLanguageValue(context, STRING_ID.tb_dialog_message.toString(), "Please wait..."); 
			break;
		case tb_refresh:
			value = getLanguageValue(context, STRING_ID.tb_refresh.toString(),"Refresh");
			break;
		case tb_close:
			value = getLanguageValue(context, STRING_ID.tb_close.toString(),"Close"); 
			break;
		case tb_wait:
			value = getLanguageValue(context, STRING_ID.tb_wait.toString(),"Please wait...");
			break;
		case tb_billing_unavailable:
			value = getLanguageValue(context, STRING_ID.tb_billing_unavailable.toString(),"Billing unavailable");	
			break;
		case tb_item_unavailable:
			value = getLanguageValue(context, STRING_ID.tb_item_unavailable.toString(),"Item unavailable");	
			break;
		case tb_web_error:
			value = getLanguageValue(context, STRING_ID.tb_web_error.toString(),"Error, Pull down to refresh...");	
			break;
		}
		return  value;
	}

	/**
	 * Writes every string through one editor and commits synchronously, returning commit's success
	 * flag. JSON keys drop the tb_ prefix, and loading feeds tb_pull_loading. isNull is true for
	 * both absent keys and JSON null, so either case stores the English default. Example:
	 * {"pay_success":"OK"} stores tb_pay_success=OK and the default text for every other key.
	 */
	public static boolean setLanguageJson(Context context, JSONObject json) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		try {
			
			editor.putString(STRING_ID.tb_login_success.toString(), json.isNull("login_success") ? "Login success" : json.getString("login_success"));
			editor.putString(STRING_ID.tb_login_fail.toString(), json.isNull("login_fail") ? "Login fail" :json.getString("login_fail")); 
			editor.putString(STRING_ID.tb_network_error.toString(), json.isNull("network_error") ? "Network error.Please try again." :json.getString("network_error")); 
			editor.putString(STRING_ID.tb_pay_success.toString(), json.isNull("pay_success") ? "Pay success" :json.getString("pay_success"));
			editor.putString(STRING_ID.tb_pay_fail.toString(), json.isNull("pay_fail") ? "Pay fail,Please try again" :json.getString("pay_fail"));
			editor.putString(STRING_ID.tb_pull_refresh.toString(), json.isNull("pull_refresh") ? "Pull to refresh" : json.getString("pull_refresh")); 
			editor.putString(STRING_ID.tb_pull_loading.toString(), json.isNull("loading") ? "Loading...":json.getString("loading")); 
			editor.putString(STRING_ID.tb_release_refresh.toString(), json.isNull("release_refresh") ? "Release to refresh" :json.getString("release_refresh"));
			editor.putString(STRING_ID.tb_dialog_message.toString(), json.isNull("dialog_message") ? "Please wait..." :json.getString("dialog_message"));
			// This value is stored under a literal key that has no STRING_ID constant, so
			// getString never returns it.
			editor.putString("tb_processing_order", json.isNull("processing_order") ? "Please wait a monment, we are processing your order." :json.getString("processing_order"));
			editor.putString(STRING_ID.tb_billing_unavailable.toString(),json.isNull("billing_unavailable") ? "Billing unavailable" :json.getString("billing_unavailable"));		
			editor.putString(STRING_ID.tb_refresh.toString(),json.isNull("refresh") ? "Refresh" :json.getString("refresh"));
			editor.putString(STRING_ID.tb_close.toString(),json.isNull("close") ? "close" :json.getString("close"));	
			editor.putString(STRING_ID.tb_item_unavailable.toString(),json.isNull("item_unavailable") ? "Item unavailable" :json.getString("item_unavailable"));	
			editor.putString(STRING_ID.tb_web_error.toString(),json.isNull("web_error") ? "Error, Pull down to refresh..." :json.getString("web_error"));	
			
		} catch (JSONException e) {
			// A JSONException stops the remaining puts, but the puts already made are still
			// committed below, leaving a partial update.
			e.printStackTrace();
		}
		return editor.commit();
	}

	/**
	 * Returns defaultValue only when the key has never been stored. Once setLanguageJson has run,
	 * its stored defaults take precedence over the ones passed in by getString.
	 */
	public static String getLanguageValue(Context context, String key, String defaultValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(key, defaultValue);
	}

}
