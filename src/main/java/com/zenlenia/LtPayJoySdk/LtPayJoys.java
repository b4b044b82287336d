/*
 * Static entry points called from Unity for one payment flow. onCreate stores the game Activity
 * and, on its first run, wires PaymentManager's Unity callback and initializes the channel. Each
 * doCharge and offerCharge variant runs a network check on the UI thread. It then either reports
 * code 2 straight to that callback or passes the pay point to PaymentManager.charge. The pay
 * string and position live in shared static fields that charge reads, so each call overwrites the
 * previous values.
 */
package com.zenlenia.LtPayJoySdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zenlenia.LtPayJoySdk.payment.PaymentManager;
import com.zenlenia.LtPayJoySdk.util.NetworkUtil;

public class LtPayJoys {

	static private Activity mGameActivity;
	/**
	 * Set from PaymentManager.unityCallback by the first onCreate; getPaymentCb returns null until
	 * that UI-thread runnable has run.
	 */
	private static PayResultCallback mResultCb;

	public static String Paystr;

	/**
	 * PaymentManager.charge reads this, and code-2 results echo it. Every overload that takes a
	 * pay string overwrites it, while doCharge(int) reuses the last stored value.
	 */
	public static String PayStr = "";

	/**
	 * Only doCharge(int, String, String) changes this, so a later charge without a position still
	 * sends the last one set.
	 */
	public static String payPosition = "";

	private LtPayJoys() {
	}

	private LtPayJoys(Context context) {
	}

	public static Activity act;
	/**
	 * Sent as payVersion in every PayReporter upload.
	 */
	public static String cur_pay_version = "2.0.3";
	/**
	 * unity初始化支付接口
	 *
	 * @param activity
	 */
	public static void onCreate(final Activity activity) {
		Log.d("PaymentGpPay", "初始化init");
		// Both fields are assigned inside the posted runnable. If onCreate is called off the UI
		// thread, a doCharge issued right after may still find mGameActivity null and return.
		activity.runOnUiThread(new Runnable() {
		    public void run() {
				mGameActivity = activity;
				// This null check makes init run once; later onCreate calls only replace the
				// stored Activity.
				if (mResultCb == null) {
					mResultCb = PaymentManager.getInstance().unityCallback;
					PaymentManager.getInstance().init(mGameActivity);
				}
			}
		});
	}

	public static void onCreate(final Activity activity, final String str) {
		Log.d("PaymentGpPay", "初始化init");
		activity.runOnUiThread(new Runnable() {

			public void run() {
				mGameActivity = activity;
				if (mResultCb == null) {
					mResultCb = PaymentManager.getInstance().unityCallback;
					PaymentManager.getInstance().init(mGameActivity);
				}

			}
		});
	}

	/**
	 * unity支付接口
	 *
	 * @param payPoint
	 */
	public static void doCharge(final int payPoint) {
		Log.d("PaymentGpPay", "费用" + payPoint);

		// Before onCreate has stored an Activity, the call does nothing and reports no result.
		if (mGameActivity == null)
			return;
		mGameActivity.runOnUiThread(new Runnable() {
			public void run() {
				// 先检测网络连接，无网络给出提示
				if (!NetworkUtil.isNetworkAvailable(mGameActivity)) {
					Toast.makeText(mGameActivity, "请检查网络后重试！", Toast.LENGTH_SHORT)
							.show();
					Log.e("PaymentGpPay", "doCharge:"
							+ NetworkUtil.isNetworkAvailable(mGameActivity));
					// This uses the same code 2 and payload that PaymentManager.charge sends when
					// it has no channel, e.g. pay point 3 with PayStr "x" reaches Unity as
					// "2,3,x".
					mResultCb.onPayResult(2, new String[] {
							String.valueOf(payPoint), PayStr });
				} else {
					PaymentManager.getInstance().charge(mGameActivity,
							mResultCb, payPoint, false, payPosition);
				}
			}
		});
	}

	public static void doCharge(final int payPoint, final String payStr) {
		Log.d("PaymentGpPay", "费用" + payPoint + payStr);
		PayStr = payStr;
		doCharge(payPoint);
	}

	public static void doCharge(final int payPoint, final String payStr, final int ch) {
		Log.d("PaymentGpPay", "费用" + payPoint);
		PayStr = payStr;

		if (mGameActivity == null)
			return;
		mGameActivity.runOnUiThread(new Runnable() {
			public void run() {
				// 先检测网络连接，无网络给出提示
				if (!NetworkUtil.isNetworkAvailable(mGameActivity)) {
					Toast.makeText(mGameActivity, "请检查网络后重试！", Toast.LENGTH_SHORT).show();
					Log.e("PaymentGpPay", "doCharge:" + NetworkUtil.isNetworkAvailable(mGameActivity));
					mResultCb.onPayResult(2, new String[] { String.valueOf(payPoint), PayStr});
				} else {
					PaymentManager.getInstance().charge(mGameActivity, mResultCb, payPoint, false, payPosition);
				}
			}
		});
	}

	public static void doCharge(final int payPoint, final String payStr, final String position) {
		Log.d("PaymentGpPay", "费用" + payPoint + payStr + position);
		PayStr = payStr;
		payPosition = position;
		doCharge(payPoint);
	}

	public static void offerCharge(final int payPoint, final String payStr) {

			PayStr = payStr;
			mGameActivity.runOnUiThread(new Runnable() {
	
				public void run() {
					// 先检测网络连接，无网络给出提示
					if (!NetworkUtil.isNetworkAvailable(mGameActivity)) {
						Toast.makeText(mGameActivity, "请检查网络后重试！",
								Toast.LENGTH_SHORT).show();
						Log.e("PaymentGpPay", "doCharge:"
								+ NetworkUtil.isNetworkAvailable(mGameActivity));
						mResultCb.onPayResult(2, new String[] {
								String.valueOf(payPoint), PayStr });
					} else {
	
						// Differs from doCharge only by passing true as the offer flag to the
						// channel.
						PaymentManager.getInstance().charge(mGameActivity,
								mResultCb, payPoint, true, payPosition);
					}
				}
			});

	}

	public static void offerCharge(final int payPoint, final String payStr, final int ch) {

			PayStr = payStr;
			mGameActivity.runOnUiThread(new Runnable() {
	
				public void run() {
					// 先检测网络连接，无网络给出提示
					if (!NetworkUtil.isNetworkAvailable(mGameActivity)) {
						Toast.makeText(mGameActivity, "请检查网络后重试！",
								Toast.LENGTH_SHORT).show();
						Log.e("PaymentGpPay", "doCharge:"
								+ NetworkUtil.isNetworkAvailable(mGameActivity));
						mResultCb.onPayResult(2, new String[] {
								String.valueOf(payPoint), PayStr });
					} else {
	
						PaymentManager.getInstance().charge(mGameActivity,
								mResultCb, payPoint, true, payPosition);
					}
				}
			});

	}

	public static PayResultCallback getPaymentCb() {
		return mResultCb;
	}

	/**
	 * 此处接收，unity的 回调接口名
	 *
	 * @param handleName
	 */
	public static void setHandleName(String handleName) {
		// An empty name is rejected like null because unityCallback sends nothing while handleName
		// is empty.
		if (handleName == null || handleName.equals(""))
			throw new NullPointerException("handle name is null");
		PaymentManager.handleName = handleName;
	}

	public static void setHandleName(String handleName, String strObj) {
		if (handleName == null || handleName.equals(""))
			throw new NullPointerException("handle name is null");
		PaymentManager.handleName = handleName;
	}

}
