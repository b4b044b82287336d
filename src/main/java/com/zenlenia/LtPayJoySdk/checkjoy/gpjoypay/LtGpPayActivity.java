/*
 * Runs a single Google Play purchase inside an activity started by GpPayChannel.pay. onCreate
 * reads the point, SKU, pay info, price and item type from the Intent and launches the
 * subscription or in-app flow on the helper set through register. onActivityResult passes Play's
 * result back to the helper, which calls purchaseListener. A successful purchase is consumed at
 * once, and consumeListener reports code 1 or 2 to the static callback before the activity
 * finishes. register must be called before the activity starts, because onCreate uses iabHelper
 * directly.
 */
package com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.d.flurryanalytics.FlurryHelper;
import com.fb.sdk.FbSdkApi;
import com.zenlenia.LtPayJoySdk.LtPayJoys;
import com.zenlenia.LtPayJoySdk.PayResultCallback;
import com.zenlenia.LtPayJoySdk.report.PayReporter;
import com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.util.IabHelper;
import com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.util.IabResult;
import com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.util.Purchase;

public class LtGpPayActivity extends Activity {
	/**
	 * Static so the activity instance the system creates can reach the helper; the most recent
	 * register call wins.
	 */
	private static IabHelper iabHelper = null;
	private int point = 0;
	private String productId = "";
	private String payStr = "";
	private String price = "";
	private String itemType = "";//Purchase type
	private String payPosition = "";//Pay the position

	private static PayResultCallback payCallback;
	/**
	 * Sets the billing helper and the result callback used by the purchase flow.
	 * @param helper
	 * @param callback
	 */
	public static void register(IabHelper helper, PayResultCallback callback) {
		iabHelper = helper;
		payCallback = callback;
	}

	/**
	 * The callback class
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.i("PaymentGpPay", "result=" + result.getResponse() + "|" + result.getMessage());
			if (iabHelper == null) {
				finish();
				return;
			}

			// A failed or cancelled purchase reports code 2 with the pay info and closes the
			// activity without consuming anything.
			if (result.isFailure()) {
				Log.i("PaymentGpPay", " onCreate pay fail ");
				PayReporter.getInstance(LtGpPayActivity.this).uploadLog(2, point, price, 0);
				if (payCallback != null) {
					if (payStr != null && !"".equals(payStr)) { // Payment failure: return the attached pay info to the caller
						payCallback.onPayResult(2, new String[]{String.valueOf(point), payStr});
					} else {
						payCallback.onPayResult(2, new String[]{String.valueOf(point), ""});
					}
				}
				finish();
				return;
			}

			// Consuming right after purchase lets the same SKU be bought again; if this throws,
			// the purchase stays owned and GpPayChannel's inventory polling consumes it later.
			if (result.isSuccess()) {
				try {
					consumePurchase(purchase);
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		}
	};

	private IabHelper.OnConsumeFinishedListener consumeListener  = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// On success this logs and reports code 1; on consume failure it sends code 2 with
			// payStr exactly as read from the Intent, which may be null.
			if (result.isSuccess()) {
				try {
					Log.i("PaymentGpPay", " onCreate pay success ");
					PayReporter.getInstance(LtGpPayActivity.this).uploadLog(2, point, price, 1);
					FlurryHelper.chargeSuccess(point, price, LtPayJoys.payPosition);
					FbSdkApi.chargeSuccess(point, price, LtPayJoys.payPosition);
					if (payCallback != null) {
						if (payStr != null && !"".equals(payStr)) {
							payCallback.onPayResult(1, new String[]{String.valueOf(point), payStr});
						} else {
							payCallback.onPayResult(1, new String[]{String.valueOf(point), ""});
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			} else if (payCallback != null) {
				payCallback.onPayResult(2, new String[]{String.valueOf(point), payStr});
			}
			finish();
		}
	};

	/**
	 * Consumes the purchase on the UI thread.
	 */
	private void consumePurchase(final Purchase purchase)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// If another async operation is running, the consume is dropped and the
					// activity closes without a callback, leaving the purchase to the channel's
					// inventory polling.
					iabHelper.consumeAsync(purchase, consumeListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
					finish();
				}
				Log.d("PaymentGpPay", "Purchase:" + purchase.toString());
			}
		});
	}

	// Callback after payment is completed, let the payment record the results
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("PaymentGpPay", " onActivityResult");
		if(iabHelper == null) {
			return;
		}

		// handleActivityResult returns true when the result belongs to the flow it launched, and
		// the purchase listener then runs; otherwise the result goes to the default handling.
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.i("PaymentGpPay", " onActivityResult helper!=null");
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.i("GpPayActivity", "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("PaymentGpPay", "onCreate");
		Intent intent = getIntent();
		if (intent != null) {
			// point falls back to -1 when the extra is missing, and missing strings become null; a
			// null itemType throws at the equals call below, which the catch reports as code 2.
			point = intent.getIntExtra("point", -1);
			productId = intent.getStringExtra("productId");
			payStr = intent.getStringExtra("payStr");
			price = intent.getStringExtra("price");
			itemType = intent.getStringExtra("ItemType");
			payPosition = intent.getStringExtra("payPosition");
			Log.i("PaymentGpPay", "payment ---->" + point + "<>"+ productId+"<>"+payStr+"<>"+price +"<>"+itemType+"<>"+payPosition);
		}

		PayReporter.getInstance(this).uploadLog(1, point, price, 0);
		try {

			if (itemType.equals("subs")) {
				iabHelper.launchSubscriptionPurchaseFlow(this, productId, 10001, purchaseListener, "");
			} else {
				iabHelper.launchPurchaseFlow(this, productId, 10001, purchaseListener, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (payCallback != null) {
				payCallback.onPayResult(2, new String[]{String.valueOf(point), payStr});
			}
			finish();
		}
	}

}
