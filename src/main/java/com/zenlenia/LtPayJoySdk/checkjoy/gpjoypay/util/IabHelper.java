/*
 * startSetup binds to Play's billing service and keeps the IInAppBillingService stub that every
 * later call uses, so it has to report success before a purchase, query or consume starts.
 * launchPurchaseFlow gets a buy intent and stores the request code, item type and listener, which
 * handleActivityResult reads when the purchase screen answers. queryInventoryAsync and
 * consumeAsync make their service calls on a new thread and post the listener call to the main
 * looper. flagStartAsync and flagEndAsync guard the one running operation, and every path clears
 * the flag before its listener runs.
 */
package com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play in-app billing, API version 3. One asynchronous operation runs at a time; listeners
 * are called on the main thread. Purchases count only when their signature verifies against the
 * app's public key.
 */
public class IabHelper {
	/**
	 * Response codes produced here; any other code the service returns is passed into IabResult
	 * unchanged.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private final Context context;
	private final String signatureBase64;
	/**
	 * Bound to the main looper, so runnables posted from the worker threads run on the main
	 * thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLog = false;
	private String debugTag = "IabHelper";
	/**
	 * Null until onServiceConnected and again after a disconnect; while it is null the calls below
	 * throw inside their try blocks and are reported as BILLING_RESPONSE_RESULT_ERROR.
	 */
	private IInAppBillingService service;
	private boolean asyncInProgress = false;
	private String asyncOperation = "";
	/**
	 * Written by launchPurchaseFlow and read back by handleActivityResult, the only link between
	 * the two calls.
	 */
	private int requestCode;
	private String purchasingItemType;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx.getApplicationContext();
		signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		debugLog = enable;
		debugTag = tag;
	}

	private void logDebug(String msg) {
		if (debugLog) {
			Log.d(debugTag, msg);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		ServiceConnection serviceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				if (service == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
				} else {
					try {
						// Only in-app billing at API version 3 is checked; subscription support is
						// not tested here.
						int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Setup successful." : "Billing v3 not supported.");
					} catch (Exception e) {
						result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error checking for billing v3 support: " + e);
					}
				}
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect every service call fails through its catch block until
				// onServiceConnected runs again.
				service = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when no service matches the intent; the listener is then
		// called at once, before startSetup returns, and onServiceConnected never runs.
		if (!context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		// If another operation is running this throws to the caller before any state changes, and
		// the listener is not called.
		flagStartAsync("launchPurchaseFlow");
		try {
			logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
			Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, itemType, extraData);
			// getInt gives 0 when the key is absent, so a bundle without RESPONSE_CODE counts as
			// OK.
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// The flag is cleared before the listener runs, so the listener may start another
				// operation.
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			this.requestCode = requestCode;
			purchaseListener = listener;
			purchasingItemType = itemType;
			// The async flag stays set until handleActivityResult runs, so the activity's
			// onActivityResult has to hand the answer on; otherwise every later operation throws
			// IabAsyncInProgressException.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent: " + e), null);
		}
	}

	/**
	 * Hands the purchase screen's answer to the purchase flow's listener. Returns false for a
	 * request code that is not the flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A foreign request code returns false with the flag and listener left untouched, so the
		// caller can route that result elsewhere.
		if (requestCode != this.requestCode) {
			return false;
		}
		flagEndAsync();
		IabResult result;
		Purchase purchase = null;
		// A null data intent counts as error 6; a data intent without RESPONSE_CODE counts as 0.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		logDebug("Purchase result: resultCode " + resultCode + ", response " + response);
		try {
			// A cancelled or failed screen with response 0 is reported as error 6 so it can never
			// read as success; a non-zero response, say 1, is passed on as 1.
			if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response,
						"Purchase not completed, resultCode " + resultCode);
			} else if (purchaseData == null || signature == null || !verifyPurchase(purchaseData, signature)) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase signature verification failed.");
			} else {
				// If the purchase JSON does not parse, the Purchase constructor throws and the
				// catch below reports error 6 with purchase still null.
				purchase = new Purchase(purchasingItemType, purchaseData, signature);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			}
		} catch (Exception e) {
			result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data: " + e);
		}
		purchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Only ITEM_TYPE_INAPP purchases are queried, so owned subscriptions never enter the
	 * Inventory.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
					result = new IabResult(response, "Inventory refresh done.");
				} catch (Exception e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
				}
				// Cleared on the worker thread before the post, so a new operation can start
				// before this listener has run.
				flagEndAsync();
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through getPurchases with the continuation token; a page with a non-OK code returns
	 * that code at once and keeps earlier pages' purchases: first page OK with two purchases,
	 * second page 6, gives an Inventory of two and result 6.
	 */
	private int queryPurchases(Inventory inventory, String itemType) throws Exception {
		String continueToken = null;
		do {
			Bundle owned = service.getPurchases(3, context.getPackageName(), itemType, continueToken);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The data and signature lists are matched by index; an entry that fails verification
			// is only logged and dropped and does not change the result code.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
				} else {
					logDebug("Purchase signature verification failed: " + purchaseDataList.get(i));
				}
			}
			// A null or empty token ends the loop after this page.
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The token is the purchaseToken field of the purchase JSON, an empty string
					// if that field was missing.
					int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (Exception e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error consuming sku " + purchase.getSku() + ": " + e);
				}
				flagEndAsync();
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * SHA1withRSA over the purchase JSON, checked with the app's public key.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded from base64 X.509 form on every call; any failure here or below,
			// such as a malformed key or signature, makes the check return false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the JSON bytes exactly as received, encoded as UTF-8.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	/**
	 * Synchronized together with flagEndAsync, which runs on worker threads; the check and the set
	 * happen under one lock, so two callers cannot both start.
	 */
	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (asyncInProgress) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + asyncOperation + ") is in progress.");
		}
		asyncOperation = operation;
		asyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	private synchronized void flagEndAsync() {
		asyncInProgress = false;
	}
}
