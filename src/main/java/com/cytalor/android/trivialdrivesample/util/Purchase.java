/*
 * Built by IabHelper from the store's purchase JSON and signature, both kept as given, with the
 * fields read out once. Serializable, so it can travel in an Intent.
 */
package com.cytalor.android.trivialdrivesample.util;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase implements Serializable {

	private static final long serialVersionUID = 1L;

	private String orderId;
	private String packageName;
	private String sku;
	private String developerPayload;
	private String token;
	private String originalJson;
	private String signature;

	/**
	 * The empty constructor leaves every field null.
	 */
	public Purchase() {
	}

	/**
	 * Missing keys read as empty strings through optString. Text that is not a JSON object throws
	 * JSONException, which IabHelper turns into an error result. productId becomes the sku, and
	 * purchaseToken becomes the token that consumeAsync uses.
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		orderId = o.optString("orderId");
		packageName = o.optString("packageName");
		sku = o.optString("productId");
		developerPayload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String toString() {
		return "PurchaseInfo:" + originalJson;
	}
}
