/*
 * Stand-in for Google Analytics v3's hit builder (outside SDK). It builds the hit map with the
 * measurement protocol's parameter names.
 */
package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", value == null ? null : value.toString());
	}

	public static MapBuilder createItem(String transactionId, String name, String sku, String category, Double price,
			Long quantity, String currencyCode) {
		return new MapBuilder().set("&t", "item").set("&ti", transactionId).set("&in", name).set("&ic", sku)
				.set("&iv", category).set("&ip", price == null ? null : price.toString())
				.set("&iq", quantity == null ? null : quantity.toString()).set("&cu", currencyCode);
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	/** A null value leaves the parameter out. */
	public MapBuilder set(String name, String value) {
		if (value != null) {
			map.put(name, value);
		}
		return this;
	}

	public MapBuilder setAll(Map<String, String> params) {
		for (Map.Entry<String, String> e : params.entrySet()) {
			set(e.getKey(), e.getValue());
		}
		return this;
	}

	/** Reads the utm_ campaign parameters and gclid of a URL. */
	public MapBuilder setCampaignParamsFromUrl(String url) {
		Uri uri = Uri.parse(url);
		String[][] names = { { "utm_source", "&cs" }, { "utm_medium", "&cm" }, { "utm_campaign", "&cn" },
				{ "utm_term", "&ck" }, { "utm_content", "&cc" }, { "gclid", "&gclid" } };
		for (String[] n : names) {
			set(n[1], uri.getQueryParameter(n[0]));
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
