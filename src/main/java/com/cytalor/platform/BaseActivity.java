/*
 * Hosts one full-screen WebView inside a pull-to-refresh container and links the loaded page to
 * native account, navigation and device features. onCreate builds the layout, then initView
 * connects the page client, whose start, end, error and complete callbacks drive the refresh
 * spinner, while the pull gesture calls relod. Page script calls the CytalorPfJs methods, which
 * post their view, service and login work onto the main thread through the shared handler. History
 * entries whose URL contains an inline data:text/html page are skipped when reloading or going
 * back, falling back to the URL given to loadUrl.
 */
package com.cytalor.platform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.MyWebViewClient;
import com.cytalor.platform.comm.PlatformUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UpdateLanguageTask;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.service.NavService;
import com.cytalor.platform.view.PullToRefreshWebView;
import com.cytalor.push.comm.NotificationUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class BaseActivity extends Activity implements MyWebViewClient.WebViewClientListener ,PullToRefreshWebView.ReLoadListener{
	/**
	 * Taken from the pull-to-refresh wrapper; onDestroy destroys it, so nothing may use it after
	 * that.
	 */
	private WebView webView;
	private PullToRefreshWebView mPullRefreshWebView;
	private RelativeLayout mainLayout;
	/**
	 * Shared snapshot of the history; relod, checkUrl and the back handler each re-copy it before
	 * reading, so it never shows a stale list.
	 */
	private WebBackForwardList mWebBackForwardList;

	private Context context;
	/**
	 * Created with the activity on the main thread; bridge calls arrive on a WebView background
	 * thread, so view and service work is posted here.
	 */
	private Handler handler = new Handler();
	/**
	 * Last URL passed to loadUrl; checkUrl returns it when the history is empty or holds only data
	 * pages.
	 */
	private String mainUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		//界面
		mainLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams
				(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(mainParams);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		
		// This activity is passed as the ReLoadListener, so a pull gesture calls relod.
		mPullRefreshWebView = new PullToRefreshWebView(this,this);
        webView = mPullRefreshWebView.getRefreshableView();
		mPullRefreshWebView.setLayoutParams(layoutParams);
		mainLayout.addView(mPullRefreshWebView);
		
		mainLayout.setBackgroundColor(0xFFFFFFFF);
		setContentView(mainLayout);
		LogHelp.i("webviewInit");
		// Must run after webView is assigned above, because it configures that instance.
		initView();
	}

	/**
	 * Scroll bars and saving of passwords, form data and view state are turned off and JavaScript
	 * is enabled. Page events go to this activity through MyWebViewClient, and page script reaches
	 * the bridge as the global object CytalorPfJs.
	 */
	protected void initView() {
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false); 
		webView.setSaveEnabled(false);
		webView.setWebViewClient(new MyWebViewClient(this,this));
		webView.setWebChromeClient(new WebChromeClient());
		webView.addJavascriptInterface(new JavaScriptInterface(), "CytalorPfJs");
	}
	
	/**
	 * mainUrl is recorded before the load so checkUrl has a fallback even if this first page never
	 * enters history.
	 */
	protected void loadUrl(String url){
		mainUrl = url;
		webView.loadUrl(url);
		LogHelp.i("loadUrl",url);
	}
	
	@Override
	public void start() {
		mPullRefreshWebView.setRefreshing();
	}

	@Override
	public void end() {
		mPullRefreshWebView.onRefreshComplete();
	}

	@Override
	public void error() {
		mPullRefreshWebView.onRefreshComplete();
	}

	@Override
	public void relod() {
		// Empty default means an empty history falls through to reload().
		String url = "";
		mWebBackForwardList = webView.copyBackForwardList();
		if(mWebBackForwardList.getSize() > 0){
			url = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()).getUrl();
		}
		if(url.contains("data:text/html")){
			webView.loadUrl(checkUrl());
		}else{
			webView.reload();
		}
		
	}
	
	// Returns the most recent history entry that is not an inline data page, or mainUrl if none
	private String checkUrl(){
		String url = "";
		mWebBackForwardList = webView.copyBackForwardList();
		int size = mWebBackForwardList.getSize();
		if (size != 0) {
			// Walks from the newest entry back. For example, history [main, account, data page]
			// returns account.
			for (int i = size - 1; i >= 0; i--) {
				url = mWebBackForwardList.getItemAtIndex(i).getUrl();
				if (!url.contains("data:text/html")) {
					return url;
				}
			}
		}
		return mainUrl;
	}

	@Override
	public void complete() {
		mPullRefreshWebView.onRefreshComplete();
	}
	
	public class JavaScriptInterface {  
		public JavaScriptInterface() {
			LogHelp.i("initJavascriptInterface");
		}
		
		@JavascriptInterface
		public void clickOnAndroidForLogin(final String content) {
			LogHelp.i("clickOnAndroidForLogin",content);
			handler.post(new Runnable() {
				public void run() {
					try {
						LoginUtil.getInstance().setJson(new JSONObject(content), context);
						Tools.sendStatusBroadcast(context, Constants.LOGINSUCCESS);
						context.startService(new Intent(context, NavService.class));
						//提示更新用户语言偏好
						new UpdateLanguageTask(context).execute();
						//启动远程推送服务
						NotificationUtils.getInstance().startNotificationService(context);
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}
			});
		}
		
		@JavascriptInterface
		public void clickOnAndroidForRegister(final String content) {
			LogHelp.i("clickOnAndroidForRegister",content);
			handler.post(new Runnable() {
				public void run() {
					try {
						LoginUtil.getInstance().setJson(new JSONObject(content), context);
						Tools.sendStatusBroadcast(context, Constants.REGISTERSUCCESS);
						context.startService(new Intent(context, NavService.class));
						//提示更新用户语言偏好
						new UpdateLanguageTask(context).execute();
						//启动远程推送服务
						NotificationUtils.getInstance().startNotificationService(context);
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}
			});
		}
		
		@JavascriptInterface
		public void clickOnAndroidForExitAccount() {
			LogHelp.i("clickOnAndroidForExitAccount");
			handler.post(new Runnable() {
				public void run() {
					Tools.sendStatusBroadcast(context, Constants.EXITACCOUNT);
					webView.clearHistory();  
					webView.clearCache(true);
					CleanAccountInfo();
				}
			});
		}
		
		@JavascriptInterface
		public void clickOnAndroidForChangePassword(final String content) {
			LogHelp.i("clickOnAndroidForChangePassword");
			handler.post(new Runnable() {
				public void run() {
					try {
						JSONObject json = new JSONObject(content);
						LoginUtil.getInstance().setUserName(context, json.getString("username"));  
						LoginUtil.getInstance().setPassWord(context, json.getString("password")); 
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		@JavascriptInterface
		public void clickOnAndroidForErrorMessage(final String message) {
			LogHelp.i("clickOnAndroidForMessage",message);
			handler.post(new Runnable() {
				public void run() {
					Tools.toastStr(context, message);   
				}
			});
		}
		
		@JavascriptInterface
		public void clickOnAndroidForCloseView(){
			LogHelp.i("clickOnAndroidForCloseView");
			handler.post(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
		
		@JavascriptInterface
		public void clickOnAndroidForBackWebPage(){
			handler.post(new Runnable() {
				@Override
				public void run() {
					String url = "";
					if (webView.canGoBack()) {
						mWebBackForwardList = webView.copyBackForwardList();
						if(mWebBackForwardList.getSize() > 0){
							url = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()).getUrl();
						}
						if(url.contains("data:text/html")){
							url = checkUrl();
						}
						if (!url.equals(Tools.Paramet(UrlManager.getWebHome(), context))
								&& !url.equals(Tools.Paramet(UrlManager.getWebAccountSetting(), context))
								&& !url.equals(Tools.Paramet(UrlManager.getWebPaymentLog(), context))) {
							LogHelp.i("clickOnAndroidForBackWebPage");
							webView.goBack();
						} 
					}
				}
			});
		}
		
		@JavascriptInterface
		public void clickOnAndroidForExitApp(){
			LogHelp.i("clickOnAndroidForExitApp");
			handler.post(new Runnable() {
				@Override
				public void run() {
					
				}
			});
		}
		
		@JavascriptInterface
		public String clickOnAndroidForGetDeviceId(){
			LogHelp.i("clickOnAndroidForGetDeviceId");
			return Tools.getDeviceID(context);
		}
		
		@JavascriptInterface
		public void clickOnAndroidForReloadWebPage(){
			LogHelp.i("clickOnAndroidForReloadWebPage");
			handler.post(new Runnable() {
				@Override
				public void run() {
					webView.reload();
				}
			});
		}
		
		
		@JavascriptInterface
		public void clickOnAndroidForCallBrowser(final String content){
			LogHelp.i("clickOnAndroidForCallBrowser");
			handler.post(new Runnable() {
				@Override
				public void run() {
					Uri uri = Uri.parse(content);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);  
					context.startActivity(it);
				}
			});
		}
		@JavascriptInterface
		public String clickOnAndroidForGetAppId(){
			LogHelp.i("clickOnAndroidForGetAppId");
			return context.getPackageName();
		}
	}
	
	
	/**
	 * Removes the stored account, tears down LoginUtil, stops the NavService started at login,
	 * then hides the navigation bar through PlatformUtil.
	 */
	private void CleanAccountInfo(){
		LoginUtil.getInstance().cleanAccount(this);
		LoginUtil.getInstance().onDestory();
		context.stopService(new Intent(context, NavService.class));
		PlatformUtil.getInstance().invisibleNavigationbar(this);
	}
	
	/**
	 * The dialog cannot be dismissed by Back. Refresh shows the dialog again if there is still no
	 * network and reloads in either case; Close finishes the activity.
	 */
	public void showNetWorkError(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(LanguageUtil.getString(this, LanguageUtil.STRING_ID.tb_network_error))
				.setCancelable(false)
				.setPositiveButton(LanguageUtil.getString(this, LanguageUtil.STRING_ID.tb_refresh),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
								if(!Tools.hasNetwork(context)){
									showNetWorkError();
								}
								webView.reload();
							}
				}).setNegativeButton(LanguageUtil.getString(this, LanguageUtil.STRING_ID.tb_close),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	protected void onResume() {
		// Hides the navigation bar each time the screen returns to the foreground, before the
		// superclass resumes.
		PlatformUtil.getInstance().invisibleNavigationbar(this);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// createInstance must come first, because CookieSyncManager.getInstance throws if no
		// instance was created.
		CookieSyncManager.createInstance(this);  
        CookieSyncManager.getInstance().startSync();  
        CookieManager.getInstance().removeSessionCookie(); 
        webView.clearCache(true);
        webView.clearHistory();
        // The WebView is detached from the layout before destroy, since destroy expects a view
        // that is out of the hierarchy.
        mainLayout.removeAllViews();
        webView.destroy();
	}
}
