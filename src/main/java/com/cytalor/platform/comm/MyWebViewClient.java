/*
 * WebViewClient that keeps all navigation inside the same WebView and reports page start, finish
 * and errors to an optional listener. A failed page is replaced with a localized error message.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {

	private WebViewClientListener webViewClientListener;
	/**
	 * Static, so every construction rebuilds it from the current language strings, and all
	 * instances share the latest value.
	 */
	public static String errorHtml;

	public MyWebViewClient(Context context,
			WebViewClientListener webViewClientListener) {
		this.webViewClientListener = webViewClientListener;
		MyWebViewClient.errorHtml = "<html><body><h4>" + LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_web_error) + "</h4></body></html>";

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		LogHelp.i("onPageFinished");
		if (webViewClientListener != null)
			webViewClientListener.end();
		super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		LogHelp.i("shouldOverrideUrlLoading", url);

		// Loads the link in this same view and returns true so the WebView does not also handle it
		// itself.
		view.loadUrl(url);

		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		LogHelp.i("onPageStarted", url);

		if (webViewClientListener != null)
			webViewClientListener.start();

		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {

		LogHelp.i("onReceivedError", description);

		if (webViewClientListener != null)
			webViewClientListener.error();

		// The failed page is replaced by errorHtml, which is the localized web-error text wrapped
		// in an h4 heading.
		view.loadData(errorHtml, "text/html;charset=UTF-8", null);

		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	public interface WebViewClientListener {

		void start();

		void end();

		void error();

	}

}
