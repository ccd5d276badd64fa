/*
 * Stand-in for the platform's API server (sign-in, payment, navigation, language and push),
 * which is not on this machine. It runs on 127.0.0.1 at a free port and answers from what it is
 * sent; PlatformUtil.getInstance().setDebugHost(server.getHost()) points the SDK at it. It sits
 * in the SDK's package only to share the md5 key of Constants. The web pages are not served:
 * register() and signIn() give the JSON that the login page hands to the app. A payment counts
 * only when its signture verifies over its PurchaseInfo with PlayBillingStandIn's public key.
 */
package com.cytalor.platform.comm;

import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.PlayBillingStandIn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformServer implements HttpHandler {

	private static final String TAG = "PlatformServer";

	private final HttpServer server;
	private final Map<String, String[]> accounts = new HashMap<String, String[]>(); // name -> password, uid
	private final Map<String, String> guests = new HashMap<String, String>(); // device id -> uid
	private final Map<String, String> tokens = new HashMap<String, String>(); // uid -> token
	private final Set<String> orders = new HashSet<String>();
	private final Map<String, List<JSONObject>> notices = new HashMap<String, List<JSONObject>>();
	private final Set<String> pictures = new HashSet<String>();
	private int nextUid = 10001;
	private String navVersion = "1";

	public PlatformServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		for (String p : new String[] { "nav_bg", "nav_icon", "nav_game", "nav_home", "nav_account", "nav_paylog" }) {
			pictures.add("/img/" + p + ".png");
		}
	}

	/** host:port, for PlatformUtil.setDebugHost. */
	public String getHost() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A new account, as the register page makes it: the JSON the page hands to the app. */
	public synchronized JSONObject register(String username, String password) throws Exception {
		accounts.put(username, new String[] { password, String.valueOf(nextUid++) });
		return signIn(username, password);
	}

	/** The login page's answer for an account: a new session, or null for a wrong password. */
	public synchronized JSONObject signIn(String username, String password) throws Exception {
		String[] account = accounts.get(username);
		if (account == null || !account[0].equals(password)) {
			return null;
		}
		return new JSONObject().put("uid", account[1]).put("token", newToken(account[1])).put("username", username)
				.put("password", password).put("type", 1);
	}

	/** A notice that /api/push/android gives the account uid, with a picture it serves. */
	public synchronized void addNotice(String uid, String name, String url, boolean isAd, boolean canClean,
			String title1, String title2) throws Exception {
		String pic = "/img/push_" + name + ".png";
		pictures.add(pic);
		if (!notices.containsKey(uid)) {
			notices.put(uid, new ArrayList<JSONObject>());
		}
		notices.get(uid).add(new JSONObject().put("name", name).put("url", url).put("pic_url", pic).put("is_ad", isAd)
				.put("can_clean", canClean).put("title1", title1).put("title2", title2));
	}

	public synchronized void setNavVersion(String version) {
		navVersion = version;
	}

	private String newToken(String uid) {
		String token = UUID.randomUUID().toString();
		tokens.put(uid, token);
		return token;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		String type = "application/json";
		int code = 200;
		try {
			if (path.startsWith("/img/")) {
				code = pictures.contains(path) ? 200 : 404;
				body = code == 200 ? solidPng(path.hashCode()) : new byte[0];
				type = "image/png";
			} else {
				Map<String, String> form = parse(new String(HttpTools.readAll(ex.getRequestBody()), "UTF-8"));
				body = answer(path, form).toString().getBytes("UTF-8");
			}
		} catch (Exception e) {
			code = 500;
			body = String.valueOf(e).getBytes("UTF-8");
		}
		Log.i(TAG, ex.getRequestMethod() + " " + path + " -> " + (code != 200 || type.startsWith("image") ? code : new String(body, "UTF-8")));
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private JSONObject answer(String path, Map<String, String> form) throws Exception {
		if (path.equals("/api/login")) {
			return login(form);
		}
		String uid = form.get("uid");
		if (uid == null || !tokens.containsKey(uid) || !tokens.get(uid).equals(form.get("token"))) {
			return refuse("Please log in again.");
		}
		if (path.equals("/api/navigation/index")) {
			return ok(navigation());
		} else if (path.equals("/api/navigation/language")) {
			return ok(new JSONObject().put("pay", words(form.get("language"))));
		} else if (path.equals("/api/payment/andriod")) {
			if (!verified(form.get("PurchaseInfo"), form.get("signture"))) {
				return refuse("The purchase's signature does not verify.");
			}
			String orderId = new JSONObject(form.get("PurchaseInfo")).getString("orderId");
			return new JSONObject().put("status", orders.add(orderId) ? 200 : 201).put("messages", orderId);
		} else if (path.equals("/api/push/android")) {
			return ok(new JSONArray(notices.containsKey(uid) ? notices.get(uid) : new ArrayList<JSONObject>()));
		}
		return new JSONObject().put("status", 404).put("messages", "Unknown request " + path);
	}

	private JSONObject login(Map<String, String> form) throws Exception {
		String username = form.get("username");
		if (username != null) {
			String password = form.get("password");
			JSONObject session = form.get("md5").equals(Tools.getMD5Str(username + "|" + password + "|" + Constants.MD5_KEY))
					? signIn(username, password) : null;
			return session == null ? refuse("Wrong account or password.") : ok(session);
		}
		String device = form.get("device_id");
		if (!form.get("md5").equals(Tools.getMD5Str(device + "|" + Constants.MD5_KEY))) {
			return refuse("This device can't play as a guest.");
		}
		if (!guests.containsKey(device)) {
			guests.put(device, String.valueOf(nextUid++));
		}
		String uid = guests.get(device);
		return ok(new JSONObject().put("uid", uid).put("token", newToken(uid)).put("device_id", device).put("type", 2));
	}

	/** Whether Play signed the purchase data: SHA1withRSA under its public key. */
	private static boolean verified(String data, String signature) {
		try {
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PlayBillingStandIn.getPublicKey(), Base64.DEFAULT))));
			check.update(data.getBytes("UTF-8"));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	private JSONObject navigation() throws Exception {
		String host = "http://" + getHost();
		String[][] items = { { "Game", "nav_game", "" }, { "Home", "nav_home", host + "/" },
				{ "Account", "nav_account", host + "/info" }, { "Payments", "nav_paylog", host + "/info/paymentLog" } };
		JSONArray nav = new JSONArray();
		for (int i = 0; i < items.length; i++) {
			nav.put(new JSONObject().put("position", i).put("name", items[i][0])
					.put("pic_url", "/img/" + items[i][1] + ".png").put("web_url", items[i][2]));
		}
		return new JSONObject().put("navigation_bg", new JSONObject().put("pic_url", "/img/nav_bg.png"))
				.put("navigation_icon", new JSONObject().put("pic_url", "/img/nav_icon.png"))
				.put("version_code", navVersion).put("font_color", "#FFFFFF").put("navigation", nav);
	}

	/** The SDK's words in the language asked: Chinese for zh, else English. */
	private static JSONObject words(String language) throws Exception {
		boolean zh = language != null && language.startsWith("zh");
		String[][] words = { { "login_success", "Login success", "登入成功" }, { "login_fail", "Login failed", "登入失敗" },
				{ "network_error", "Network error. Please try again.", "網路錯誤，請重試。" },
				{ "pay_success", "Payment done", "付款成功" }, { "pay_fail", "Payment failed. Please try again.", "付款失敗，請重試。" },
				{ "pull_refresh", "Pull to refresh", "下拉更新" }, { "loading", "Loading...", "載入中..." },
				{ "release_refresh", "Release to refresh", "放開以更新" }, { "dialog_message", "Please wait...", "請稍候..." },
				{ "processing_order", "We are processing your order.", "正在處理您的訂單。" },
				{ "billing_unavailable", "Billing unavailable", "無法付款" }, { "refresh", "Refresh", "重新整理" },
				{ "close", "Close", "關閉" }, { "item_unavailable", "Item unavailable", "無此商品" },
				{ "web_error", "Error, pull down to refresh...", "錯誤，請下拉更新..." } };
		JSONObject pay = new JSONObject();
		for (String[] w : words) {
			pay.put(w[0], zh ? w[2] : w[1]);
		}
		return pay;
	}

	private static JSONObject ok(Object data) throws Exception {
		return new JSONObject().put("status", 200).put("data", data);
	}

	private static JSONObject refuse(String messages) throws Exception {
		return new JSONObject().put("status", 500).put("messages", messages);
	}

	private static Map<String, String> parse(String body) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** A 32x32 PNG of one colour. */
	private static byte[] solidPng(int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream pixels = new DeflaterOutputStream(raw);
		for (int y = 0; y < 32; y++) {
			pixels.write(0);
			for (int x = 0; x < 32; x++) {
				pixels.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
			}
		}
		pixels.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, 32, 0, 0, 0, 32, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
