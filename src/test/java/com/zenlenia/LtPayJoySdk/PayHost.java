/*
 * The constructor clears the library's static state through reflection and direct fields, binds
 * the billing intent to play, points the pay log at the stats server and tees System.out into a
 * buffer; close undoes what would outlive the test. answerPurchase feeds one started pay intent
 * through LtGpPayActivity with play's answer, and the await methods pump the main looper until a
 * condition holds.
 */
package com.zenlenia.LtPayJoySdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.common.UrlConfig;
import com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.GpPayChannel;
import com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.LtGpPayActivity;
import com.zenlenia.LtPayJoySdk.payment.PaymentManager;
import com.zenlenia.LtPayJoySdk.report.PayReporter;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stats.StatsServer;

/**
 * Plays the host's part under Robolectric: the game's activity, Play's billing service bound to
 * the billing intent, and the stats server behind UrlConfig.URL_PAY_LOG. Everything printed is
 * also kept, so that what UnitySendMessage received can be read back.
 */
public class PayHost {
	public final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Built on the game activity; tests set its signing key to decide whether answers verify.
	 */
	public final PlayBillingStandIn play = new PlayBillingStandIn(game);
	public final StatsServer stats;
	/**
	 * Holds everything printed since this host was made; it is never cleared.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final PrintStream out = System.out;

	/** A host in which the library has not been started yet, whatever ran before in this process. */
	public PayHost() throws Exception {
		set(LtPayJoys.class, null, "mResultCb", null);
		set(LtPayJoys.class, null, "mGameActivity", null);
		set(PaymentManager.class, null, "instance", null);
		PayReporter.instance = null;
		GpPayChannel.pollingStarted = false;
		PaymentManager.handleName = null;
		// Same action and package as the intent IabHelper.startSetup binds with, so that bind
		// reaches play.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), play);
		stats = new StatsServer();
		UrlConfig.URL_PAY_LOG = stats.payLogUrl();
		// Every byte goes both to the real output and to the buffer; write is synchronized because
		// library worker threads print too.
		System.setOut(new PrintStream(new OutputStream() {
			public synchronized void write(int b) {
				out.write(b);
				printed.write(b);
			}
		}, true));
	}

	/**
	 * Returns the field's previous value, which close uses to reach the old channel; a null target
	 * means a static field.
	 */
	private static Object set(Class<?> cls, Object target, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(target);
		field.set(target, value);
		return old;
	}

	public void close() throws Exception {
		// GpPayChannel polls for ever: without its helper the poll does nothing in later tests.
		Object channel = set(PaymentManager.class, PaymentManager.getInstance(), "channelImpl", null);
		// Null when no test started the library.
		if (channel != null) {
			set(GpPayChannel.class, channel, "helper", null);
		}
		System.setOut(out);
		stats.stop();
	}

	/** Starts the LtGpPayActivity that the game asked for and hands it Play's answer. */
	public void answerPurchase(Activity from) throws Exception {
		answerPurchase(from, false);
	}

	/** With consumedOnPlay, a paid purchase is consumed on Play's side first, so the activity's consume fails. */
	public void answerPurchase(Activity from, boolean consumedOnPlay) throws Exception {
		// Takes rather than peeks the next started intent, so each call answers one charge.
		Intent payIntent = shadowOf(from).getNextStartedActivity();
		LtGpPayActivity pay = Robolectric.buildActivity(LtGpPayActivity.class, payIntent).setup().get();
		// The request code the pay activity used, passed back so IabHelper's request code check
		// accepts the result.
		ShadowActivity.IntentSenderRequest request = shadowOf(pay).getLastIntentSenderRequest();
		Instrumentation.ActivityResult answer = play.answer();
		if (consumedOnPlay) {
			String purchase = answer.getResultData().getStringExtra("INAPP_PURCHASE_DATA");
			// Consumes by the purchase token in play's answer before the activity sees that
			// answer.
			play.consumePurchase(3, from.getPackageName(), new JSONObject(purchase).getString("purchaseToken"));
		}
		shadowOf(pay).callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
	}

	/** Runs the main looper until the line has been printed, for 30 seconds at the most. */
	public void awaitPrinted(final String line) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The whole buffer is searched, so a line printed before the call also counts.
				return printed.toString().contains(line);
			}
		});
	}

	/** Runs the main looper until GpPayChannel has had count inventory queries answered. */
	public void awaitInventoryQueries(final int count) throws Exception {
		PayHost.await(new Callable<Boolean>() {
			public Boolean call() {
				int done = 0;
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PaymentGpPay")) {
					// Every matching log line under tag PaymentGpPay is counted, so count is a
					// running total rather than new queries.
					if (item.msg.equals("Query inventory was successful.")) {
						done++;
					}
				}
				return done >= count;
			}
		});
	}

	public static void await(Callable<Boolean> done) throws Exception {
		// At most 3000 rounds of 10 ms, about 30 seconds; each round runs the tasks posted to the
		// main looper, where IabHelper delivers its results.
		for (int i = 0; i < 3000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more so that a timeout fails the test.
		assertTrue(done.call());
	}

	public String printed() {
		return printed.toString();
	}
}
