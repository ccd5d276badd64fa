/*
 * Runs the SDK login request off the main thread and applies the outcome. doInBackground builds a
 * form from stored credentials, or from the device id for guests, and posts it. On success,
 * onPostExecute stores the session and starts the navigation, billing, language and notification
 * services. Any failure shows a toast, broadcasts LOGINFAILED and may reopen the platform
 * activity.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.billing.CheckBillingHandler;
import com.cytalor.platform.service.NavService;
import com.cytalor.push.comm.NotificationUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Void, JSONObject>{
	
	private Context context;
	private boolean isGuest;
	/**
	 * When true, failures do not reopen PlatformMainActivity; only the toast and the failure
	 * broadcast are sent.
	 */
	private boolean isOneKeyGuestLogin;

	public LoginTask(Context context, boolean isGuest,boolean isOneKeyGuestLogin) {
		this.context = context;
		this.isGuest = isGuest;
		this.isOneKeyGuestLogin = isOneKeyGuestLogin;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {	

		HashMap<String, String> map = new HashMap<String, String>();
		
		if(isGuest){
			// Guests send only a signature: the MD5 of the device id and the key joined by a
			// vertical bar. Account logins send username and password plus the MD5 of
			// username|password|key.
			map.put("md5", Tools.getMD5Str(Tools.getDeviceID(context)+"|"+Constants.MD5_KEY));
		}else{
			map.put("username", PreferenceHelper.getUsername(context));
			map.put("password", PreferenceHelper.getPassword(context));
			map.put("md5", Tools.getMD5Str(PreferenceHelper.getUsername(context)+"|"+PreferenceHelper.getPassword(context)+"|"+Constants.MD5_KEY));
		}

		// uid and token are sent empty; on success they come back in the data object and
		// LoginUtil.setJson stores them.
		map.put("uid", "");
		map.put("token", "");
		map.put("app_id",context.getPackageName());
		map.put("type", String.valueOf(PreferenceHelper.getLoginType(context)));
		map.put("device_id", Tools.getDeviceID(context));
		map.put("imei", Tools.getIMEI(context));	
		map.put("msisdn",Tools.getMsisdn(context)); 
		map.put("language",Tools.getLanguage());
		
		map.put("os_version",Tools.getOsVersion());

		return HttpTools.httpPost(UrlManager.getHttpLogin(), map);

	}

	@Override
	protected void onPostExecute(JSONObject result) {		
		if(result !=null){
			try {
				if(result.getInt("status") == 200){
					if(isGuest){
						PreferenceHelper.setLoginType(context,2);//guest login						
					}
					context.startService(new Intent(context,NavService.class));	
					// A missing data object throws here, after the navigation service has already
					// been started, and the catch below treats it as a failed login.
					JSONObject json = result.getJSONObject("data");					
					LoginUtil.getInstance().setJson(json,context);										
					Tools.sendStatusBroadcast(context, Constants.LOGINSUCCESS);					
					LoginUtil.getInstance().setLogin(true);					
					CheckBillingHandler.getInstance(context);//init billing					
					new UpdateLanguageTask(context).execute();//update language string					
					NotificationUtils.getInstance().startNotificationService(context);

				}else if(result.getInt("status") == 500 || result.getInt("status") == 505){
					if(!isOneKeyGuestLogin){
						Tools.intentActivity(context,PlatformMainActivity.class);						
					}
					// For status 500 or 505 the server's own messages text is shown; any other
					// status uses the localized login-failure string.
					Tools.toastStr(context, result.getString("messages"));
					Tools.sendStatusBroadcast(context, Constants.LOGINFAILED);
				}else {
					if(!isOneKeyGuestLogin){
						Tools.intentActivity(context,PlatformMainActivity.class);						
					}
					Tools.toastStr(context, LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_login_fail));
					Tools.sendStatusBroadcast(context, Constants.LOGINFAILED);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();				
				if(!isOneKeyGuestLogin){
					Tools.intentActivity(context,PlatformMainActivity.class);					
				}
				Tools.toastStr(context, LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_login_fail));
				Tools.sendStatusBroadcast(context, Constants.LOGINFAILED);
			}
		}else{
			if(!isOneKeyGuestLogin){
				Tools.intentActivity(context,PlatformMainActivity.class);					
			}
			Tools.toastStr(context, LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_login_fail));
			Tools.sendStatusBroadcast(context, Constants.LOGINFAILED);
		}		
		super.onPostExecute(result);	
		
	}

}
