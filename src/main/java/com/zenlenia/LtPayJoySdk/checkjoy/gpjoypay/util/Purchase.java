/*
 * Parses the purchase JSON once and keeps the sku and the token that IabHelper's consume needs,
 * together with the raw JSON for toString.
 */
package com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play signs it: the item type, the purchase JSON and its signature.
 */
public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String sku;
	private final String token;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString gives an empty string, never null, for a missing field; text that is not JSON
		// makes the constructor throw JSONException.
		this.sku = o.optString("productId");
		this.token = o.optString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	String getToken() {
		return token;
	}

	public String toString() {
		return "PurchaseInfo(type:" + itemType + "):" + originalJson;
	}
}
