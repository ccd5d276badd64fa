/*
 * Serializable holder for a Purchase and its SkuDetails, handed to BillingListener; BillingUtils
 * sets only the purchase.
 */
package com.cytalor.billing;

import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.android.trivialdrivesample.util.SkuDetails;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentInfo implements Serializable{

	private static final long serialVersionUID = 5996227029435732024L;
	
	// 购买的商品Purchase
	private Purchase purchase;
	// 购买的商品SkuDetails
	private SkuDetails skuDetails;

	public Purchase getPurchase() {
		return purchase;
	}

	public void setPurchase(Purchase purchase) {
		this.purchase = purchase;
	}

	public SkuDetails getSkuDetails() {
		return skuDetails;
	}

	public void setSkuDetails(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	/**
	 * Parses getSkuDetails().toString() as JSON and returns its nested SkuDetails object as text.
	 * A JSON error is logged and yields an empty result, while a null skuDetails throws.
	 */
	public String getSkuDetailsJson(String DetailsJ)
	{
		String skuDetailsReturn ="";
		try {
			JSONObject skusJson = new JSONObject(getSkuDetails().toString());
			skuDetailsReturn = skusJson.getJSONObject("SkuDetails").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return skuDetailsReturn;
	}
	/**
	 * Reads the PurchaseInfo object from that same SkuDetails text, with the same error handling.
	 */
	public String getPurchaseJson(String Purchase)
	{
		String purchaseReturn ="";
		try {
			JSONObject skusJson = new JSONObject(getSkuDetails().toString());
			purchaseReturn = skusJson.getJSONObject("PurchaseInfo").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return purchaseReturn;
	}
	
}
