/*
 * Stand-in for Google Play's billing service and its purchase screen; a host binds it to the
 * billing intent. It supports billing and hands out buy intents, but the purchase screen answers
 * UNPAID (RESULT_CANCELED, RESPONSE_CODE 1) unless a test hands it a private signing key with
 * setSigningKey: then it answers paid with a signed purchase, owned until consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private PrivateKey signingKey = null;
	// purchaseToken -> {item type, sku, purchase JSON, signature}
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private String buyType, buySku, buyPayload;
	private int orders = 0;

	public PlayBillingStandIn(Context context) {
		this.context = context;
	}

	/** Only a test calls this: from then on the purchase screen pays, signed with this key. */
	public synchronized void setSigningKey(PrivateKey key) {
		signingKey = key;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle reply = new Bundle();
		for (String[] item : owned.values()) {
			if (item[1].equals(sku)) {
				reply.putInt("RESPONSE_CODE", 7);
				return reply;
			}
		}
		buyType = type;
		buySku = sku;
		buyPayload = developerPayload;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		reply.putInt("RESPONSE_CODE", 0);
		reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return reply;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] item : owned.values()) {
			if (item[0].equals(type)) {
				data.add(item[2]);
				signatures.add(item[3]);
			}
		}
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", 0);
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return reply;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	/** What the purchase screen of the last buy intent hands to the activity's onActivityResult. */
	public synchronized Instrumentation.ActivityResult answer() throws Exception {
		Intent data = new Intent();
		if (signingKey == null) {
			data.putExtra("RESPONSE_CODE", 1);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		String token = UUID.randomUUID().toString();
		JSONObject purchase = new JSONObject();
		purchase.put("orderId", "GPA.STANDIN-" + (++orders));
		purchase.put("packageName", context.getPackageName());
		purchase.put("productId", buySku);
		purchase.put("purchaseTime", System.currentTimeMillis());
		purchase.put("purchaseState", 0);
		purchase.put("developerPayload", buyPayload);
		purchase.put("purchaseToken", token);
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(signingKey);
		signer.update(purchase.toString().getBytes("UTF-8"));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		owned.put(token, new String[] { buyType, buySku, purchase.toString(), signature });
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
		data.putExtra("INAPP_DATA_SIGNATURE", signature);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}
}
