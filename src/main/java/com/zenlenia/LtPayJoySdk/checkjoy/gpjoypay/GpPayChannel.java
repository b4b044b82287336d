/*
 * Connects the SDK's payment channel to Google Play in-app billing through IabHelper. canPay reads
 * the key and product list from ChannelConfig and starts helper setup on the UI thread; when setup
 * succeeds, a purchases-updated receiver is registered and owned purchases are queried, consumed
 * and reported. pay maps a point id to a SKU, stores the caller's pay info under that SKU in the
 * "pay_file" preferences, and launches LtGpPayActivity with the shared helper and callback. A
 * background thread then re-queries inventory every 20 seconds, so purchases left unconsumed are
 * picked up later. pay depends on the products, helper and setupState that canPay fills in.
 */
package com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.d.flurryanalytics.FlurryHelper;
import com.fb.sdk.FbSdkApi;
import com.zenlenia.LtPayJoySdk.channel.ChannelPay;
import com.zenlenia.LtPayJoySdk.LtPayJoys;
import com.zenlenia.LtPayJoySdk.util.NetworkUtil;
import com.zenlenia.LtPayJoySdk.report.PayReporter;
import com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.util.IabBroadcastReceiver;
import com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.util.IabHelper;
import com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.util.IabResult;
import com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.util.Inventory;
import com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.util.Purchase;
import com.zenlenia.LtPayJoySdk.config.ChannelConfig;

import java.util.ArrayList;
import java.util.List;

public class GpPayChannel extends ChannelPay implements IabBroadcastReceiver.IabBroadcastListener{
	private Activity activity = null; // Activity
	/**
	 * Checked by pay, which refuses to launch a purchase unless it equals 2.
	 */
	private int setupState = 0; // Initialization status, success is 2: default 0; 1: failed
	private String gpKey; //keyid
	private IabHelper helper;

	/**
	 * Product rows from ChannelConfig, searched linearly by id in pay and by sku in the consume
	 * listener; null until canPay runs.
	 */
	private ArrayList<ChannelConfig.PayProduct> products = null;

	/**
	 * Static and never reset in this class, so once the polling thread has started, later calls of
	 * startPolling do nothing.
	 */
	public static boolean pollingStarted = false;

	private synchronized void startPolling() {
		if(!pollingStarted) {
			pollingStarted = true;

			// The thread loops forever, sleeping 20 seconds and then posting message 1 to
			// pollHandler, which runs the inventory query on the handler's thread rather than this
			// one.
			new Thread() {
				@Override
				public void run() {
					while(true) {
						try {
							Thread.sleep(20000);
						} catch (Exception e) {
							e.printStackTrace();
						}

						pollHandler.sendEmptyMessage(1);

					}
				}
			}.start();

		}
	}


	/**
	 * setup
	 */
	IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener(){
		@Override
		public void onIabSetupFinished(IabResult result) {
			// On failure setupState becomes 1, and every later pay call reports code 2 without
			// launching a purchase.
			if(!result.isSuccess()) {
				// error
				Log.i("PaymentGpPay", "initPay failed");
				setupState = 1;
			} else {
				if(helper == null) {
					return;
				}
				// success
				Log.i("PaymentGpPay", "initPay success");
				setupState = 2;
				// Registers for the purchases-updated broadcast on the activity given to canPay,
				// so receivedBroadcast re-queries inventory whenever purchases change.
				IabBroadcastReceiver broadcastReceiver = new IabBroadcastReceiver(GpPayChannel.this);
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				activity.registerReceiver(broadcastReceiver, broadcastFilter);

				try {
					// Queries owned items right away, so purchases left unconsumed from an earlier
					// session are consumed and reported.
					helper.queryInventoryAsync(queryListener);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	};

	 /**
	 *
	 * request callback
	  */
	IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if(helper == null) {
				return;
			}
			if(result.isFailure()) {
				Log.i("PaymentGpPay", "Failed to query inventory: " + result);
				return;
			} else {
				Log.i("PaymentGpPay", "Query inventory was successful.");
				final List<Purchase> purchases = inventory.getAllPurchases();
				Log.d("PaymentGpPay", "mpurchases: " + purchases.toString());

				if(purchases == null || purchases.isEmpty()) {
					return;
				}

				// The loop runs on a worker thread, but consumePurchase posts each consume back to
				// the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							for(Purchase p : purchases) {
								consumePurchase(p);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	};

	/**
	 * Any exception from consumeAsync, such as an async operation already in progress, is only
	 * printed; the purchase stays owned and turns up again in the next inventory query.
	 */
	private void consumePurchase(final Purchase purchase) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					helper.consumeAsync(purchase, consumeListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reports the outcome of consuming a purchase found by an inventory query, using the pay info
	 * saved under the SKU by pay and the point id and price from products.
	 */
	IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase,
				IabResult result) {
			Log.i("PaymentGpPay", "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if(helper == null) {
				return;
			}
			try {
				String sku = purchase.getSku();
				SharedPreferences settings = activity.getSharedPreferences("pay_file", Activity.MODE_PRIVATE);
				final String payStr = settings.getString(sku, "");
				// If the SKU is not in products, point stays 0 and price stays empty, so the
				// callback receives point "0".
				int point = 0;
				String price = "";
				for(int i = 0; i<products.size();i++ ) {
					if(sku.equals(products.get(i).sku)) {
						point = Integer.parseInt(products.get(i).id);
						price = products.get(i).price;
						break;
					}
				}
				// Success is reported as code 1 and any failure as code 2, each with the saved pay
				// info or an empty string; the saved preference entry is left in place.
				if(result.isSuccess()) {
					try {
						PayReporter.getInstance(activity).uploadLog(2, point, price, 1);
						FlurryHelper.chargeSuccess(point, price, LtPayJoys.payPosition);
						FbSdkApi.chargeSuccess(point, price, LtPayJoys.payPosition);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if(LtPayJoys.getPaymentCb() != null) {
						if(!"".equals(payStr)) {
							LtPayJoys.getPaymentCb().onPayResult(1, new String[]{String.valueOf(point), payStr});
						} else {
							LtPayJoys.getPaymentCb().onPayResult(1, new String[]{String.valueOf(point), ""});
						}
					}
				} else {
					if(LtPayJoys.getPaymentCb() != null) {
						if(!"".equals(payStr)) {
							LtPayJoys.getPaymentCb().onPayResult(2, new String[]{String.valueOf(point), payStr});
						} else {
							LtPayJoys.getPaymentCb().onPayResult(2, new String[]{String.valueOf(point), ""});
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 *
	 * @param activity
	 * @param args  0 point id, 1 pay info, 3 pay position; the second to last tells whether it is a subscription
	 */
	@Override
	public void pay(Activity activity, Object... args) {
		// args needs at least four items: index 0 the point id, 1 the pay info, 3 the pay
		// position, and the second-to-last a Boolean subscription flag. A non-integer args[0]
		// throws before the try, straight to the caller.
		if(args == null) {
			return;
		}
		int point = Integer.parseInt(String.valueOf(args[0]));
		String sku="";
		String price = "";
		String payStr = "";
		try {
			// Matches the point against each product id parsed as an int, for example point 3
			// against id "3"; with no match, sku and price stay empty.
			for(int i = 0; i<products.size();i++ ) {
				if(point == Integer.parseInt(products.get(i).id)) {
					sku = products.get(i).sku;
					price = products.get(i).price;
					break;
				}
			}
			payStr = String.valueOf(args[1]);
			// Whether to subscribe to payments
			boolean subscribePay = (Boolean)args[args.length-2];

			// A helper thread clears purchasing after 2 seconds, so a second pay call within that
			// window is answered at once with code 2 and is not launched.
			if(purchasing) {//Quick click, eliminate
				if(LtPayJoys.getPaymentCb() != null) {
					LtPayJoys.getPaymentCb().onPayResult(2, new String[]{String.valueOf(point), payStr});
				}
				return;
			} else {
				purchasing = true;
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
							purchasing = false;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			
			String payPosition = String.valueOf(args[3]);

			PayReporter.getInstance(activity).uploadLog(1, point, price, 0);
			FbSdkApi.doCharge(point, price, payPosition);
			FlurryHelper.doCharge(point, price, payPosition);

			Log.d("PaymentGpPay", "初始化"+ sku + " " + payStr +" "+ subscribePay + " " + payPosition);

			// Saves the pay info under the SKU so the consume listener can return it, even for
			// purchases consumed later by polling; an empty payStr never overwrites an existing
			// entry.
			SharedPreferences settings = activity.getSharedPreferences("pay_file", Activity.MODE_PRIVATE);
			String oldPayStr = settings.getString(sku, "");
			if(("".equals(oldPayStr) || !payStr.equals(oldPayStr)) && !"".equals(payStr)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(sku, payStr);
				editor.commit();
			}

			// Analytics and the preference write above have already run, so a purchase refused
			// here is still logged as started.
			if(helper == null || setupState != 2) {
				if(LtPayJoys.getPaymentCb() != null) {
					LtPayJoys.getPaymentCb().onPayResult(2, new String[]{String.valueOf(point), payStr});
				}
				return;
			}

			// Static fields hand the helper and callback to the activity the Intent starts;
			// polling begins with the first launched purchase.
			LtGpPayActivity.register(helper, LtPayJoys.getPaymentCb());
			startPolling();
			Intent payintent = new Intent(activity, LtGpPayActivity.class);
			if (subscribePay) {
				payintent.putExtra("ItemType", "subs");
			} else {
				payintent.putExtra("ItemType", "inapp");
			}
			payintent.putExtra("point", point);
			payintent.putExtra("productId", sku);
			payintent.putExtra("payStr", payStr);
			payintent.putExtra("price", price);
			payintent.putExtra("payPosition", payPosition);

			activity.startActivity(payintent);

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception in lookup, reporting or launch is answered with code 2 for the point.
			LtPayJoys.getPaymentCb().onPayResult(2, new String[]{String.valueOf(point), payStr});
		}
	}

	@Override
	public boolean canPay(final Activity activity) {
		Log.i("PaymentGpPay", "initPay");
		this.activity = activity;
		gpKey = ChannelConfig.getInstance(activity).getGpKey();
		products = ChannelConfig.getInstance(activity).getProducts();
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(gpKey != null && !"".equals(gpKey)) {
					helper = new IabHelper(GpPayChannel.this.activity, gpKey);
					helper.enableDebugLogging(true, "PaymentGpPay");
					helper.startSetup(setupListener);
				} else {
					NetworkUtil.getInstance().showToast(activity, "请检查配置文件的gpKey值");
				}
			}
		});

		return true;

	}
	/**
	 * Handles message 1 from the polling thread by re-running the inventory query, skipped while
	 * helper is null.
	 */
	Handler pollHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			if(msg.what == 1) {
				try {
					if(helper != null) {
						helper.queryInventoryAsync(queryListener);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	};

	
	private boolean purchasing = false;

	/**
	 * Broadcast listening
	 */
	@Override
	public void receivedBroadcast() {
		// Received a broadcast notification that we may have new purchases waiting to be redeemed.
		try {
			// If a query is already running, IabAsyncInProgressException is printed and dropped;
			// the polling thread will query again.
			if(helper != null) {
				helper.queryInventoryAsync(queryListener);
			}
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}


}
