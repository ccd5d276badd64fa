/*
 * Stand-in for Google Play's billing service, which is not on this machine. It knows the products
 * it is given and answers unpaid: a purchase asked of it ends cancelled by the user unless a
 * test's own call to setPays(true) says the user pays. The app never binds it by itself; a test
 * registers it as Play. Its buy intent carries the answer that Play's purchase screen would give.
 * It signs each purchase's data with SHA1withRSA under a key pair it makes once, as Play signs
 * with the app's key; getPublicKey() gives the public half in Base64, as Play's console does.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

	private static KeyPair keys;

	private final Context context;
	private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private boolean pays;
	private int orders;

	public PlayBillingStandIn(Context context) {
		this.context = context;
	}

	/** Adds a product the store sells, such as ("gem_1", "$0.99", 990000, "USD", "Gems"). */
	public void addProduct(String sku, String price, long micros, String currency, String title) throws Exception {
		products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
				.put("price_amount_micros", micros).put("price_currency_code", currency).put("title", title));
	}

	public void setPays(boolean pays) {
		this.pays = pays;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (products.containsKey(sku)) {
				details.add(products.get(sku).toString());
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!products.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 4);
			return answer;
		}
		// The sku counts as owned as soon as its buy intent is made with pays set, before any
		// screen runs; Play records a purchase only once the user completes it.
		if (owned.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 7);
			return answer;
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE");
		if (pays) {
			String data;
			try {
				orders++;
				data = new JSONObject().put("orderId", "GPA.standin." + System.currentTimeMillis() + "." + orders)
						.put("packageName", packageName).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0).put("developerPayload", developerPayload)
						.put("purchaseToken", "token." + sku + "." + orders).toString();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			owned.put(sku, data);
			screen.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
					.putExtra("INAPP_DATA_SIGNATURE", sign(data));
		} else {
			screen.putExtra("RESPONSE_CODE", 1);
		}
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Type and continuationToken are ignored and every owned item comes in one answer without
		// INAPP_CONTINUATION_TOKEN, whereas Play filters by type and may page the list.
		ArrayList<String> skus = new ArrayList<String>(owned.keySet());
		ArrayList<String> data = new ArrayList<String>(owned.values());
		ArrayList<String> signatures = new ArrayList<String>();
		for (String d : data) {
			signatures.add(sign(d));
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String> e : owned.entrySet()) {
			if (e.getValue().contains("\"" + purchaseToken + "\"")) {
				owned.remove(e.getKey());
				return 0;
			}
		}
		return 8;
	}

	/** The public key that checks this store's signatures: X.509, in Base64. */
	public static String getPublicKey() {
		return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
	}

	private static synchronized KeyPair keys() {
		try {
			if (keys == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				keys = generator.generateKeyPair();
			}
			return keys;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The store's signature of the purchase data: SHA1withRSA, in Base64. */
	private static String sign(String data) {
		try {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys().getPrivate());
			signer.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
