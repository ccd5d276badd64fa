/*
 * Holds one product's id, type, price, price in micros, currency code and title, all as strings,
 * plus the JSON they came from. The price stays as the store's text, and price_amount_micros is
 * kept as a string, not a number.
 */
package com.cytalor.android.trivialdrivesample.util;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A product as the store describes it, kept from the store's JSON.
 */
public class SkuDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sku;
	private String type;
	private String price;
	private String price_amount_micros;
	private String price_currency_code;
	private String title;
	private String originalJson;

	public SkuDetails() {
	}

	/** A JSON text that does not parse leaves every field empty but the original text. */
	public SkuDetails(String json) {
		// The text is kept before parsing, so toString and getOriginalJson still work when parsing
		// fails.
		originalJson = json;
		try {
			JSONObject o = new JSONObject(json);
			// optString gives an empty string for a key that is absent.
			sku = o.optString("productId");
			type = o.optString("type");
			price = o.optString("price");
			price_amount_micros = o.optString("price_amount_micros");
			price_currency_code = o.optString("price_currency_code");
			title = o.optString("title");
		} catch (Exception e) {
			// A parse failure is only printed, and every field except originalJson stays null.
			e.printStackTrace();
		}
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPrice_amount_micros() {
		return price_amount_micros;
	}

	public String getPrice_currency_code() {
		return price_currency_code;
	}

	public void setPrice_currency_code(String price_currency_code) {
		this.price_currency_code = price_currency_code;
	}

	public String getTitle() {
		return title;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String toString() {
		return "SkuDetails:" + originalJson;
	}
}
