/*
 * Static helpers for the platform screens: the identity query sent with pages, device facts, login
 * and billing broadcasts, store-price parsing, and the tb_nav picture folder. The identity values
 * come from LoginUtil and PreferenceHelper, so Paramet and identityParams reflect whatever account
 * is stored at call time.
 */
package com.cytalor.platform.comm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.billing.PaymentInfo;
import com.cytalor.platform.bean.NavInfo;
import com.cytalor.platform.bean.NavItemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Tools {

	/**
	 * The url with the identity query that the posts also send. The same state gives the same
	 * string, so pages can be compared by it.
	 */
	public static String Paramet(String url, Context context) {
		StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
		try {
			for (Map.Entry<String, String> e : identityParams(context).entrySet()) {
				// Values are URL-encoded, while keys are written as they are.
				sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
			}
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.substring(0, sb.length() - 1);
	}

	/** Who is asking: the account, the app and the device, in a fixed order. */
	public static LinkedHashMap<String, String> identityParams(Context context) {
		// LinkedHashMap keeps insertion order, which is what makes Paramet's output repeatable.
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("uid", LoginUtil.getInstance().getUid(context));
		map.put("token", LoginUtil.getInstance().getToken(context));
		map.put("app_id", context.getPackageName());
		map.put("type", String.valueOf(PreferenceHelper.getLoginType(context)));
		map.put("device_id", getDeviceID(context));
		map.put("imei", getIMEI(context));
		map.put("msisdn", getMsisdn(context));
		map.put("language", getLanguage());
		map.put("os_version", getOsVersion());
		return map;
	}

	/** ANDROID_ID, or else an id made once and kept for this install. */
	public static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		// With no ANDROID_ID, a random UUID with its dashes removed (32 hex characters) is made
		// once and stored, so later calls give the same id while the preferences last.
		id = PreferenceHelper.getDeviceId(context);
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString().replace("-", "");
			PreferenceHelper.setDeviceId(context, id);
		}
		return id;
	}

	public static String getIMEI(Context context) {
		try {
			// Any exception, such as a missing phone permission, gives an empty string, and so
			// does a null answer.
			String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMsisdn(Context context) {
		try {
			String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			return number == null ? "" : number;
		} catch (Exception e) {
			return "";
		}
	}

	/** Language and country, such as en-US. */
	public static String getLanguage() {
		Locale locale = Locale.getDefault();
		// The country is upper-cased, so language en with country us gives en-US; a locale with no
		// country gives en-.
		return locale.getLanguage() + "-" + locale.getCountry().toUpperCase();
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getMD5Str(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			// Each digest byte is masked to 0..255 and printed as two lower-case hex digits,
			// giving 32 characters in all.
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Every Java platform must provide MD5 and UTF-8, so this only turns checked
			// exceptions into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5 px.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean hasNetwork(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void intentActivity(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		if (!(context instanceof Activity)) {
			// Starting an activity from a context that is not an Activity needs
			// FLAG_ACTIVITY_NEW_TASK, or Android refuses to start it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void toastStr(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	/** Tells NoticeReceiver a login status, one of the codes in Constants. */
	public static void sendStatusBroadcast(Context context, int status) {
		// The action is the package name plus Constants.NOTICE_ACTION, so a receiver must filter
		// on that combined string to hear it.
		Intent intent = new Intent(context.getPackageName() + Constants.NOTICE_ACTION);
		intent.putExtra("status", status);
		context.sendBroadcast(intent);
	}

	/** Tells BillingReceiver the outcome of a payment. */
	public static void sendBillingBroadcast(Context context, PaymentInfo paymentInfo, IabResult iabResult) {
		Intent intent = new Intent(context.getPackageName() + Constants.BILLING_ACTION);
		intent.putExtra("paymentInfo", paymentInfo);
		intent.putExtra("IabResult", iabResult);
		context.sendBroadcast(intent);
	}

	/**
	 * A store price such as $0.99, US$1,234.50 or NT$30 as a plain decimal string, 0.99, 1234.50
	 * and 30. The last separator is the decimal point unless three digits follow it.
	 */
	public static String resetPrice(String price) {
		if (price == null) {
			return null;
		}
		// Everything but digits, dots and commas is dropped first, so US$1,234.50 becomes
		// 1,234.50. last is the later of the final dot and the final comma, here 5, with two
		// digits after it.
		String s = price.replaceAll("[^0-9.,]", "");
		int last = Math.max(s.lastIndexOf('.'), s.lastIndexOf(','));
		if (last >= 0 && s.length() - last - 1 != 3) {
			// Not exactly three digits after the last separator, so that separator becomes the
			// point and all earlier separators are removed, giving 1234.50.
			return s.substring(0, last).replaceAll("[.,]", "") + "." + s.substring(last + 1);
		}
		// With no separator, or exactly three digits after it, every separator is a thousands
		// mark, so $1,234 gives 1234.
		return s.replaceAll("[.,]", "");
	}

	/** The bytes at url by HTTP GET; null on failure. */
	public static byte[] getImage(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Any status other than 200 gives null; readAll closes the stream.
			return conn.getResponseCode() == 200 ? HttpTools.readAll(conn.getInputStream()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static Drawable readSDIMG(Context context, String path) {
		return new File(path).isFile() ? Drawable.createFromPath(path) : null;
	}

	/**
	 * Whether tb_nav beside the files dir holds the background, the icon and every item's
	 * picture under the names the navigation views read.
	 */
	public static boolean checkFile(Context context, NavInfo info) {
		// tb_nav sits in the app's data folder, which is the parent of getFilesDir().
		String dir = context.getFilesDir().getParent() + File.separator + "tb_nav" + File.separator;
		// Background and icon names have spaces removed and are lower-cased, so Bg Main.PNG is
		// looked for as bgmain.png; item picture names are used as they are.
		if (!new File(dir + info.getBgName().replaceAll(" ", "").toLowerCase()).isFile()
				|| !new File(dir + info.getIconName().replaceAll(" ", "").toLowerCase()).isFile()) {
			return false;
		}
		for (NavItemInfo item : info.getData()) {
			if (!new File(dir + item.getPicName()).isFile()) {
				return false;
			}
		}
		return true;
	}

	/** Copies the files of one folder into another; true on success. */
	public static boolean copyFolder(String oldPath, String newPath) {
		try {
			// listFiles gives null when oldPath is not a readable folder, and that counts as
			// failure.
			File[] files = new File(oldPath).listFiles();
			if (files == null) {
				return false;
			}
			new File(newPath).mkdirs();
			for (File f : files) {
				// Only plain files at the top level are copied: subfolders are skipped, and files
				// of the same name in newPath are overwritten.
				if (f.isFile()) {
					FileInputStream in = new FileInputStream(f);
					FileOutputStream out = new FileOutputStream(new File(newPath, f.getName()));
					out.write(HttpTools.readAll(in));
					out.close();
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void delFolder(String folderPath) {
		File folder = new File(folderPath);
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// Contents go first because File.delete fails on a folder that is not empty;
					// failed deletes are ignored.
					delFolder(f.getPath());
				} else {
					f.delete();
				}
			}
		}
		folder.delete();
	}
}
