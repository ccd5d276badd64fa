/*
 * Builds every page and API address by joining a fixed path to one of two hosts. When
 * PlatformUtil's debug flag is on, it uses the debug host; otherwise it uses the fixed host. Each
 * getter reads the flag and host from the singleton on every call, with nothing cached, so
 * setEnableDebug or setDebugHost takes effect on the next URL. After PlatformUtil.onDestory, the
 * rebuilt singleton has debug off, so addresses go back to the fixed host.
 */
package com.cytalor.platform.comm;

public class UrlManager {

	private static final String host = "platform-api.example";

	/**
	 * Returns the scheme and host only, with no trailing slash. If debug is on before setDebugHost
	 * is called, concatenation produces the literal host "null".
	 */
	public static String getHost() {
		if (PlatformUtil.getInstance().isEnableDebug()) {
			return "http://" + PlatformUtil.getInstance().getDebugHost();
		} else {
			return "http://" + host;
		}
	}

	public static String getWebMain() {
		if (PlatformUtil.getInstance().isEnableDebug()) {
			return "http://" + PlatformUtil.getInstance().getDebugHost() + "/index/login";
		} else {
			return "http://" + host + "/index/login";
		}
	}

	public static String getWebHome() {
		if (PlatformUtil.getInstance().isEnableDebug()) {
			return "http://" + PlatformUtil.getInstance().getDebugHost() + "/";
		} else {
			return "http://" + host + "/";
		}
	}

	public static String getWebAccountSetting() {
		if (PlatformUtil.getInstance().isEnableDebug()) {
			return "http://" + PlatformUtil.getInstance().getDebugHost() + "/info";
		} else {
			return "http://" + host + "/info";
		}
	}

	public static String getWebPaymentLog() {
		if (PlatformUtil.getInstance().isEnableDebug()) {
			return "http://" + PlatformUtil.getInstance().getDebugHost() + "/info/paymentLog";
		} else {
			return "http://" + host + "/info/paymentLog";
		}
	}

	public static String getWebPayList() {
		if (PlatformUtil.getInstance().isEnableDebug()) {
			return "http://" + PlatformUtil.getInstance().getDebugHost() + "/paylist";
		} else {
			return "http://" + host + "/paylist";
		}
	}

	public static String getHttpLogin() {
		if (PlatformUtil.getInstance().isEnableDebug()) {
			return "http://" + PlatformUtil.getInstance().getDebugHost() + "/api/login";
		} else {
			return "http://" + host + "/api/login";
		}
	}

	/**
	 * PostPaymentTask and RePostPaymentTask both post here, so a first attempt and a retry reach
	 * the same endpoint.
	 */
	public static String getHttpPostPayment() {
		if (PlatformUtil.getInstance().isEnableDebug()) {
			return "http://" + PlatformUtil.getInstance().getDebugHost() + "/api/payment/andriod";
		} else {
			return "http://" + host + "/api/payment/andriod";
		}
	}

	/**
	 * Ends with an empty "app_id=" query value, so callers must append the app id themselves;
	 * appending the package name, for example, completes the query.
	 */
	public static String getHttpBillingList() {
		if (PlatformUtil.getInstance().isEnableDebug()) {
			return "http://" + PlatformUtil.getInstance().getDebugHost() + "/api/paylist/android?app_id=";
		} else {
			return "http://" + host + "/api/paylist/android?app_id=";
		}
	}

	public static String getHttpGetNav() {
		if (PlatformUtil.getInstance().isEnableDebug()) {
			return "http://" + PlatformUtil.getInstance().getDebugHost() + "/api/navigation/index";
		} else {
			return "http://" + host + "/api/navigation/index";
		}
	}

	/**
	 * UpdateLanguageTask posts here and expects a "pay" object inside "data".
	 */
	public static String getHttpLanguage() {
		if (PlatformUtil.getInstance().isEnableDebug()) {
			return "http://" + PlatformUtil.getInstance().getDebugHost() + "/api/navigation/language";
		} else {
			return "http://" + host + "/api/navigation/language";
		}
	}

	public static String getWebPaymentList() {
		if (PlatformUtil.getInstance().isEnableDebug()) {
			return "http://" + PlatformUtil.getInstance().getDebugHost() + "/androidpay";
		} else {
			return "http://" + host + "/androidpay";
		}
	}

	public static String getWebSelectPay() {
		if (PlatformUtil.getInstance().isEnableDebug()) {
			return "http://" + PlatformUtil.getInstance().getDebugHost() + "/androidpay/selectPay";
		} else {
			return "http://" + host + "/androidpay/selectPay";
		}
	}

	public static String getHttpPush() {
		if (PlatformUtil.getInstance().isEnableDebug()) {
			return "http://" + PlatformUtil.getInstance().getDebugHost() + "/api/push/android";
		} else {
			return "http://" + host + "/api/push/android";
		}
	}
}
