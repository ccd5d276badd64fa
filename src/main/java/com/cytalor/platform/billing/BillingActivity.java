/*
 * Activity that shows a payment web page in a pull-to-refresh WebView and connects it to in-app
 * billing. On creation it POSTs the OS type, package name and game server to either the payment
 * list page or, when a pay_id extra is present, the select-pay page. The page calls the
 * CytalorPfJs bridge. A purchase request looks up the product with BillingUtils.getPrice,
 * getSkuDetail then starts toBilling, and billingResult posts a successful purchase with
 * PostPaymentTask before broadcasting the outcome. isBilling is set while a purchase runs and
 * blocks the back key, closing and new purchases. paymentRequests lets onDestroy broadcast a
 * user-cancel when the page never asked for a payment.
 */
package com.cytalor.platform.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cytalor.android.trivialdrivesample.util.IabHelper;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.android.trivialdrivesample.util.SkuDetails;
import com.cytalor.billing.BillingListener;
import com.cytalor.billing.BillingUtils;
import com.cytalor.billing.GetSkuListener;
import com.cytalor.billing.PaymentInfo;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LanguageUtil.STRING_ID;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.MyWebViewClient;
import com.cytalor.platform.comm.MyWebViewClient.WebViewClientListener;
import com.cytalor.platform.comm.PlatformUtil;
import com.cytalor.platform.comm.PostPaymentTask;
import com.cytalor.platform.comm.PostPaymentTask.OnPostListener;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.service.NavService;
import com.cytalor.platform.view.PullToRefreshWebView;
import com.cytalor.platform.view.PullToRefreshWebView.ReLoadListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the billing, SKU lookup, page-load and pull-reload callbacks itself, so every
 * listener passed out is this activity.
 */
@SuppressLint("NewApi")
public class BillingActivity extends Activity implements BillingListener,
		WebViewClientListener, ReLoadListener, GetSkuListener {

	private Context context;
	private RelativeLayout mainLayout;
	private PullToRefreshWebView mPullRefreshWebView;
	private WebView webView;
	private WebBackForwardList mWebBackForwardList;
	/**
	 * True from a purchase request until billingResult or a failed SKU lookup resets it. It is
	 * read by the back key, the close-view bridge call and the purchase bridge call.
	 */
	private boolean isBilling;
	private BillingUtils billingUtils;
	private ProgressDialog pd = null;
	private Handler handler = new Handler();
	/**
	 * Comes from the launching intent; any non-empty value switches the activity to single-pay
	 * mode.
	 */
	private String pay_id;
	private boolean isSinglePay;
	/**
	 * The POST body is kept so that relod can resend the same form when the entry page is
	 * reloaded.
	 */
	private String params;
	private String productId;
    private ArrayList<String> sku = new ArrayList<String>();
    /**
     * Copied from the first SKU lookup result and attached to the PaymentInfo in billingResult.
     */
    private SkuDetails skuDetail;
    /**
     * The decorated entry URL; checkUrl falls back to it when the history holds no page other than
     * an error page.
     */
    private String mainUrl;
    /**
     * Counts purchase requests from the page, both store and PayPal; zero at destroy means the
     * user left without trying to pay.
     */
    private int paymentRequests = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		PlatformUtil.getInstance().invisibleNavigationbar(this);

		mainLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(mainParams);

		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mPullRefreshWebView = new PullToRefreshWebView(this, this);
		mPullRefreshWebView.setModeNone();
		mPullRefreshWebView.setPullToRefreshLabel(LanguageUtil.getString(
				context, STRING_ID.tb_pull_loading));
		mPullRefreshWebView.setLayoutParams(l);

		// All loading and bridge work goes through this inner WebView, not through the
		// pull-to-refresh wrapper.
		webView = mPullRefreshWebView.getRefreshableView();

		mainLayout.addView(mPullRefreshWebView);
		mainLayout.setBackgroundColor(Color.WHITE);

		setContentView(mainLayout);

		pay_id = getIntent().getStringExtra("pay_id");
		// A null or empty extra leaves isSinglePay false, so the activity shows the payment list.
		if (!TextUtils.isEmpty(pay_id)) {
			isSinglePay = true;
		}
		initView();
	}

	@Override
	protected void onResume() {
		PlatformUtil.getInstance().invisibleNavigationbar(this);
		// Portrait is re-forced on every resume, not only at creation.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) { // 强制为竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	private void initView() {
		billingUtils = new BillingUtils(this);

		// webView
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		webView.setWebViewClient(new MyWebViewClient(this, this));
		webView.addJavascriptInterface(new JavaScriptInterface(),
				"CytalorPfJs");
		// In list mode the body is os_type=android&app_id=<package>&back_url=<game server>.
		// Single-pay mode appends &pay_id=<id>. Each body goes with the matching URL from
		// Tools.Paramet.
		if (!isSinglePay) {
			params = "os_type=android" + "&app_id="
					+ context.getPackageName() + "&back_url="
					+ PlatformUtil.getInstance().getGameServer(this);
			webView.postUrl(Tools.Paramet(UrlManager.getWebPaymentList(),
					context), params.getBytes());
			// Built by the same Tools.Paramet call as the POST target, so relod and checkUrl can
			// compare history URLs against it with equals.
			mainUrl = Tools.Paramet(UrlManager.getWebPaymentList(),
					context);
		} else {
			params = "os_type=android" + "&app_id="
					+ context.getPackageName() + "&back_url="
					+ PlatformUtil.getInstance().getGameServer(this)
					+ "&pay_id=" + pay_id;
			webView.postUrl(Tools.Paramet(UrlManager.getWebSelectPay(),
					context), params.getBytes());
			mainUrl = Tools.Paramet(UrlManager.getWebSelectPay(),
					context);
		}
		LogHelp.i("params", params);
	}

	/**
	 * Only the first entry in skuList is used. It is rebuilt from its original JSON and then the
	 * purchase flow starts for productId. An empty list and a failed lookup take the same path:
	 * isBilling is cleared, result code 4 is broadcast with no payment info, an unavailable toast
	 * is shown, and the activity finishes if PlatformUtil says to close the payment view.
	 */
	@Override
	public void getSkuDetail(ArrayList<SkuDetails> skuList, boolean isSuccess) {
		if(isSuccess){
			if(skuList.size() > 0){
				LogHelp.i("getSkuDetail", skuList.get(0).toString());
				skuDetail = new SkuDetails(skuList.get(0).getOriginalJson());
				billingUtils.toBilling(productId, this);
			}else{
				isBilling = false;
				LogHelp.i("getSkuDetail", "false");
				IabResult result = new IabResult(4, "");
				Tools.sendBillingBroadcast(context, null, result);
				Tools.toastStr(
						context,
						LanguageUtil.getString(context,
								STRING_ID.tb_item_unavailable));
				if (PlatformUtil.getInstance().isClosePaymentView()) {
					finish();
				}
			}
		}else{
			LogHelp.i("getSkuDetail", "false");
			isBilling = false;
			IabResult result = new IabResult(4, "");
			Tools.sendBillingBroadcast(context, null, result);
			Tools.toastStr(
					context,
					LanguageUtil.getString(context,
							STRING_ID.tb_item_unavailable));
			if (PlatformUtil.getInstance().isClosePaymentView()) {
				finish();
			}
		}
		
	}
	
	/**
	 * On success a progress dialog is shown and the purchase is posted to the server. The
	 * broadcast waits until PostPaymentTask finishes and carries the task's result, not the store
	 * result. On failure the store result is broadcast at once. Both paths clear isBilling and may
	 * finish the activity.
	 */
	@Override
	public void billingResult(final PaymentInfo paymentInfo,
			final IabResult result) {
		paymentInfo.setSkuDetails(skuDetail);
		if (result.isSuccess()) {
			if (!isFinishing())
				onCreateDialog(0);
			new PostPaymentTask(this, new OnPostListener() {
				@Override
				public void onPostResult(IabResult result) {
					LogHelp.i("billingResult", result.toString());
					Tools.sendBillingBroadcast(context, paymentInfo, result);
					isBilling = false;
					// The dialog is dismissed only while the activity is still alive, and only if
					// onCreateDialog has created it.
					if (!isFinishing() && pd != null)
						pd.dismiss();
					if (PlatformUtil.getInstance().isClosePaymentView()) {
						finish();
					}
				}
			}, paymentInfo).execute();

		} else {
			LogHelp.i("billingResult", result.toString());
			Tools.sendBillingBroadcast(context, paymentInfo, result);
			isBilling = false;
			if (PlatformUtil.getInstance().isClosePaymentView()) {
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (requestCode == BillingUtils.RC_REQUEST) {
			// Marks billing as running while the helper processes the store's reply, so the back
			// key stays blocked until billingResult clears the flag.
			isBilling = true;
			billingUtils.getIabHelper().handleActivityResult(requestCode,
					resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * start, end, error and complete are page-load callbacks that drive only the refresh
	 * indicator.
	 */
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

	/**
	 * Pull-to-refresh handler. It takes the current history entry and replaces an error page
	 * (data:text/html) with the newest real page from checkUrl. If that URL is the entry page, it
	 * re-POSTs params, because a plain reload would not send the form body. Otherwise it loads or
	 * reloads the URL. Example: history [list, detail, error page] gives checkUrl = detail, so
	 * detail is loaded. An empty history gives "" and falls through to reload().
	 */
	@Override
	public void relod() {
		mWebBackForwardList = webView.copyBackForwardList();
		String indexUrl = "";
		if(mWebBackForwardList.getSize()>0){
			indexUrl = mWebBackForwardList.getItemAtIndex(
					mWebBackForwardList.getCurrentIndex()).getUrl();
		}
		
		if (!isSinglePay) {
			// Error pages loaded as inline HTML have data:text/html in their history URL; that
			// substring is the only test used here and in checkUrl.
			if (indexUrl.contains("data:text/html")) {
				indexUrl = checkUrl();
				if (indexUrl.equals(Tools
						.Paramet(UrlManager.getWebPaymentList(), context))) {
					webView.postUrl(Tools.Paramet(
							UrlManager.getWebPaymentList(), context),
							params.getBytes());
				} else {
					webView.loadUrl(indexUrl);
				}
			} else if (indexUrl.equals(Tools.Paramet(
					UrlManager.getWebPaymentList(), context))) {
				webView.postUrl(Tools.Paramet(
						UrlManager.getWebPaymentList(), context),
						params.getBytes());
			} else {
				webView.reload();
			}
		} else {
			if (indexUrl.contains("data:text/html")) {
				indexUrl = checkUrl();
				if (indexUrl.equals(Tools.Paramet(UrlManager.getWebSelectPay(),
						context))) {
					webView.postUrl(Tools.Paramet(UrlManager.getWebSelectPay(),
							context), params.getBytes());
				} else {
					webView.loadUrl(indexUrl);
				}
			} else if (indexUrl
					.equals(Tools.Paramet(UrlManager.getWebSelectPay(), context))) {
				webView.postUrl(Tools.Paramet(UrlManager.getWebSelectPay(),
						context), params.getBytes());
			} else {
				webView.reload();
			}
		}
	}

	/**
	 * 如果当前URL为错误页，那么需要往下寻找上一个正常的URL,作为javaScript调用加载的参考URL
	 * */
	private String checkUrl() {
		mWebBackForwardList = webView.copyBackForwardList();
		int size = mWebBackForwardList.getSize();
		if (size != 0) {
			for (int i = size - 1; i >= 0; i--) {
				if (!mWebBackForwardList.getItemAtIndex(i).getUrl()
						.contains("data:text/html")) {
					return mWebBackForwardList.getItemAtIndex(i).getUrl();
				}
			}
		}
		return mainUrl;
	}

	@Override
	public void complete() {
		mPullRefreshWebView.onRefreshComplete();
	}

	/**
	 * Show progress dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			if (pd == null) {
				pd = ProgressDialog.show(
						context,
						"",
						LanguageUtil.getString(context,
								STRING_ID.tb_dialog_message), true);
			} else {
				pd.show();
			}
			break;
		}
		return pd;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While isBilling is true, the back key is consumed so a running purchase cannot be left
		// mid-flow; otherwise the activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 按下返回鍵
			if (!isBilling) {
				this.finish();
				return false;
			} else {
				return true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Clears the stored account, shuts down LoginUtil and stops NavService; only the exit-account
	 * bridge call uses it.
	 */
	private void CleanAccountInfo() {
		LoginUtil.getInstance().cleanAccount(this);
		LoginUtil.getInstance().onDestory();
		this.context.stopService(new Intent(this.context, NavService.class));
		PlatformUtil.getInstance().invisibleNavigationbar(this);
	}

	@Override
	protected void onDestroy() {
		// A user-cancel result is broadcast only when no purchase request was ever made, so the
		// game always gets some billing result.
		if(paymentRequests == 0){
			IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, "");
			Tools.sendBillingBroadcast(context, null, result);
		}
		billingUtils.onDestory();
		// Session cookies are removed so the next payment page starts without the previous web
		// session.
		CookieSyncManager.createInstance(this).startSync();
		CookieManager.getInstance().removeSessionCookie();

		// Views are detached before the WebView is destroyed, and super.onDestroy runs last.
		mainLayout.removeAllViews();
		webView.clearHistory();
		webView.clearCache(true);
		webView.destroy();
		super.onDestroy();
	}

	/**
	 * Methods are called by page JavaScript on a non-UI thread, so each one that touches views or
	 * billing posts its work to the main handler. Methods that return a value answer directly.
	 */
	public class JavaScriptInterface {
		public JavaScriptInterface() {
			LogHelp.i("initJavascriptInterface");
		}

		@JavascriptInterface
		public void clickOnAndroidForPaymentInfo(final String product_Id) {
			LogHelp.i("clickOnAndroidForPaymentInfo", product_Id);
			// isBilling is checked on the bridge thread before posting, so a second click during a
			// purchase is dropped. The request is counted even when the billing service is not
			// ready.
			if (!isBilling) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						paymentRequests = paymentRequests + 1;
						if (!billingUtils.isInitService()) {
							IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "");
							Tools.sendBillingBroadcast(context, null, result);
							Tools.toastStr(
									context,
									LanguageUtil.getString(context,
											STRING_ID.tb_billing_unavailable));
						} else {
							isBilling = true;
							productId = product_Id;
							// The lookup list always holds exactly the one product id just
							// requested.
							sku.clear();
							sku.add(productId);
							billingUtils.getPrice(sku, BillingActivity.this);
						}
					}
				});

			}
		}

		@JavascriptInterface
		public void clickOnAndroidForErrorMessage(final String message) {
			LogHelp.i("clickOnAndroidForMessage", message);
			handler.post(new Runnable() {
				@Override
				public void run() {
					Tools.toastStr(context, message);
				}
			});

		}

		@JavascriptInterface
		public void clickOnAndroidForLogin(final String content) {
			LogHelp.i("clickOnAndroidForLogin", content);
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						LoginUtil.getInstance()
								.setJson(new JSONObject(content), context);
						Tools.sendStatusBroadcast(context, Constants.LOGINSUCCESS);
						context.startService(new Intent(context,
								NavService.class));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@JavascriptInterface
		public void clickOnAndroidForRegister(final String content) {
			LogHelp.i("clickOnAndroidForRegister", content);
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						LoginUtil.getInstance()
								.setJson(new JSONObject(content), context);
						Tools.sendStatusBroadcast(context, Constants.REGISTERSUCCESS);
						context.startService(new Intent(context,
								NavService.class));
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
				@Override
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
				@Override
				public void run() {
					try {
						final JSONObject json = new JSONObject(content);
						LoginUtil.getInstance().setUserName(context,
								json.getString("username"));
						LoginUtil.getInstance().setPassWord(context,
								json.getString("password"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

		}

		@JavascriptInterface
		public void clickOnAndroidForCloseView() {
			LogHelp.i("clickOnAndroidForCloseView");
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!isBilling) {
						finish();
					}
				}
			});

		}

		@JavascriptInterface
		public void clickOnAndroidForBackWebPage() {
			LogHelp.i("clickOnAndroidForBackWebPage");
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (webView.canGoBack()) {
						mWebBackForwardList = webView
								.copyBackForwardList();
						String indexUrl = mWebBackForwardList
								.getItemAtIndex(
										mWebBackForwardList
												.getCurrentIndex()).getUrl();
						if (indexUrl.contains("data:text/html"))
							indexUrl = checkUrl();
						if (!indexUrl.equals(Tools.Paramet(
								UrlManager.getWebHome(), context))
								&& !indexUrl
										.equals(Tools
												.Paramet(UrlManager
														.getWebAccountSetting(),
														context))
								&& !indexUrl
										.equals(Tools.Paramet(
												UrlManager.getWebPaymentLog(),
												context))) {
							webView.goBack();
						}
					}
				}
			});
		}

		@JavascriptInterface
		public String clickOnAndroidForGetDeviceId() {
			LogHelp.i("clickOnAndroidForGetDeviceId");
			return Tools.getDeviceID(context);
		}

		@JavascriptInterface
		public void clickOnAndroidForPayPal(final String message) {
			LogHelp.i("clickOnAndroidForPayPal", message);
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						paymentRequests = paymentRequests + 1;
						JSONObject json = new JSONObject(message);
						Purchase purchase = new Purchase();
						purchase.setOrderId(json.getString("orderId"));
						purchase.setPackageName(json
								.getString("packageName"));
						SkuDetails skuDetails = new SkuDetails();
						skuDetails.setSku(json.getString("sku"));
						skuDetails.setPrice(json.getString("price"));
						skuDetails.setPrice_currency_code(json
								.getString("priceCurrencyCode"));
						PaymentInfo paymentInfo = new PaymentInfo();
						paymentInfo.setPurchase(purchase);
						paymentInfo.setSkuDetails(skuDetails);
						IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "");
						Tools.sendBillingBroadcast(context, paymentInfo,
								result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		@JavascriptInterface
		public void clickOnAndroidForReloadWebPage() {
			LogHelp.i("clickOnAndroidForReloadWebPage");
			handler.post(new Runnable() {
				@Override
				public void run() {
					webView.reload();
				}
			});
		}

		@JavascriptInterface
		public void clickOnAndroidForCallBrowser(final String content) {
			LogHelp.i("clickOnAndroidForCallBrowser", content);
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
		public void clickOnAndroidForExitApp() {
			LogHelp.i("clickOnAndroidForExitApp");
			handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@JavascriptInterface
		public String clickOnAndroidForGetAppId() {
			LogHelp.i("clickOnAndroidForGetAppId");
			return context.getPackageName();
		}
	}

}
