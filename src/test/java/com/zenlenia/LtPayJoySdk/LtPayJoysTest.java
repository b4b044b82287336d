/*
 * Runs LtPayJoys end to end against PayHost's activity, billing service and stats server, and
 * checks the UnitySendMessage lines it prints, shaped handleResult code,point,payStr, where these
 * tests expect 1 after a paid purchase and 2 after a failure. Every test gets a fresh PayHost and
 * closes it, so static library state and System.out do not leak between tests. Purchases verify
 * only when play signs them with the private key from the signing_key.txt resource. Charges closer
 * than two seconds apart fail, which is why tests sleep 2100 ms between them.
 */
package com.zenlenia.LtPayJoySdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class LtPayJoysTest {
	private PayHost host;

	@Before
	public void startHost() throws Exception {
		host = new PayHost();
	}

	@After
	public void stopHost() throws Exception {
		host.close();
	}

	/** The private half of the config asset's gpKey: only tests sign purchases with it. */
	private static PrivateKey gpSigningKey() throws Exception {
		// Reads the first whitespace-separated token of the resource as base64 PKCS#8 key data.
		String base64 = new Scanner(LtPayJoysTest.class.getResourceAsStream("/signing_key.txt")).next();
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
	}

	private void startLibrary() throws Exception {
		LtPayJoys.onCreate(host.game);
		LtPayJoys.setHandleName("PayHandler");
		// Waits for the start-up inventory query, so a test's first charge does not overlap it.
		host.awaitInventoryQueries(1);
	}

	/** A purchase made on Play's side, outside this app's purchase flow. */
	private void buyOnPlay(String sku) throws Exception {
		// getBuyIntent and answer on play create an owned purchase without any LtGpPayActivity
		// seeing it.
		host.play.getBuyIntent(3, host.game.getPackageName(), sku, "inapp", "");
		host.play.answer();
	}

	@Test
	public void onCreateSetsUpTheGpChannelOnceAndLaterOnlyReplacesTheActivity() throws Exception {
		LtPayJoys.onCreate(host.game, "unity");
		host.awaitInventoryQueries(1);
		// The gp channel registers exactly one receiver, for PURCHASES_UPDATED.
		assertEquals(1, shadowOf(host.game.getApplication()).getRegisteredReceivers().size());
		assertTrue(shadowOf(host.game.getApplication()).getRegisteredReceivers().get(0).intentFilter
				.hasAction("com.android.vending.billing.PURCHASES_UPDATED"));

		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		LtPayJoys.onCreate(second);
		LtPayJoys.doCharge(1);
		// A second onCreate adds no receiver, yet the charge's activity is started from the new
		// activity.
		assertEquals(1, shadowOf(host.game.getApplication()).getRegisteredReceivers().size());
		assertEquals("inapp", shadowOf(second).getNextStartedActivity().getStringExtra("ItemType"));
	}

	@Test
	public void setHandleNameNamesTheGameObjectAndRejectsNullOrEmpty() throws Exception {
		LtPayJoys.onCreate(host.game);
		LtPayJoys.setHandleName("Shop", "object");
		shadowOf((ConnectivityManager) host.game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no network the charge fails at once, and the result goes to the Shop object set by
		// the two-argument setHandleName.
		LtPayJoys.doCharge(3, "x");
		host.awaitPrinted("UnitySendMessage Shop handleResult 2,3,x");
		// null and the empty string are both refused with a NullPointerException, by both
		// overloads.
		for (String name : new String[] { null, "" }) {
			try {
				LtPayJoys.setHandleName(name);
				fail();
			} catch (NullPointerException expected) {
			}
			try {
				LtPayJoys.setHandleName(name, "object");
				fail();
			} catch (NullPointerException expected) {
			}
		}
	}

	@Test
	public void unpaidChargeFailsAndPaidChargeIsConsumedAndReportedUnlessItsConsumeFails() throws Exception {
		startLibrary();
		LtPayJoys.doCharge(1, "order-1", "shop");
		host.answerPurchase(host.game);
		host.awaitPrinted("UnitySendMessage PayHandler handleResult 2,1,order-1");
		// This failure is printed for both PayHandler and JavaInterface.
		host.awaitPrinted("UnitySendMessage JavaInterface handleResult 2,1,order-1");

		Thread.sleep(2100);
		host.play.setSigningKey(gpSigningKey());
		LtPayJoys.doCharge(2, "order-2");
		host.answerPurchase(host.game);
		host.awaitPrinted("UnitySendMessage PayHandler handleResult 1,2,order-2");
		// Play lists no unconsumed purchase afterwards, so the paid purchase was consumed.
		assertTrue(host.play.getPurchases(3, host.game.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());

		Thread.sleep(2100);
		LtPayJoys.doCharge(1, "order-3");
		// The purchase is paid but consumed on play first, so the activity's consume fails and the
		// charge reports 2.
		host.answerPurchase(host.game, true);
		host.awaitPrinted("UnitySendMessage PayHandler handleResult 2,1,order-3");
	}

	@Test
	public void chargeFailsWithinTwoSecondsOfAnotherAndWithoutNetwork() throws Exception {
		startLibrary();
		LtPayJoys.doCharge(1, "first");
		LtPayJoys.doCharge(2, "second");
		host.awaitPrinted("UnitySendMessage PayHandler handleResult 2,2,second");
		// Only the first charge started the pay activity, with point 1; the second failed without
		// starting one.
		assertEquals(1, shadowOf(host.game).getNextStartedActivity().getIntExtra("point", 0));
		assertEquals(null, shadowOf(host.game).getNextStartedActivity());

		shadowOf((ConnectivityManager) host.game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LtPayJoys.doCharge(5, "abc", 1);
		host.awaitPrinted("UnitySendMessage PayHandler handleResult 2,5,abc");
		assertEquals("请检查网络后重试！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chargeFailsWhenPlayBillingCannotBeBound() throws Exception {
		shadowOf(host.game.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		LtPayJoys.onCreate(host.game);
		LtPayJoys.setHandleName("PayHandler");
		LtPayJoys.doCharge(1, "no-billing");
		host.awaitPrinted("UnitySendMessage PayHandler handleResult 2,1,no-billing");
		// When the billing service cannot be bound the charge fails and no pay activity is
		// started.
		assertEquals(null, shadowOf(host.game).getNextStartedActivity());
	}

	@Test
	public void offerChargeTakesTheSubscriptionFlow() throws Exception {
		startLibrary();
		LtPayJoys.offerCharge(1, "offer-1");
		// peek leaves the intent in place for answerPurchase to take.
		Intent first = shadowOf(host.game).peekNextStartedActivity();
		assertEquals("subs", first.getStringExtra("ItemType"));
		host.answerPurchase(host.game);
		host.awaitPrinted("UnitySendMessage PayHandler handleResult 2,1,offer-1");

		Thread.sleep(2100);
		// The overload with a trailing int also takes the subs flow.
		LtPayJoys.offerCharge(2, "offer-2", 1);
		assertEquals("subs", shadowOf(host.game).getNextStartedActivity().getStringExtra("ItemType"));
	}

	@Test
	public void purchasesLeftUnconsumedAreDeliveredWithTheirStoredPayStr() throws Exception {
		host.play.setSigningKey(gpSigningKey());
		buyOnPlay("com.zenlenia.gems_large");
		startLibrary();
		// The purchase bought before start-up is found by the first inventory query; its sku gives
		// point 2 and no charge stored a payStr, so that field is empty.
		host.awaitPrinted("UnitySendMessage PayHandler handleResult 1,2,");

		host.play.setSigningKey(null);
		LtPayJoys.doCharge(1, "order-5");
		host.answerPurchase(host.game);
		// The failed charge leaves order-5 stored for point 1, which the next delivered point-1
		// purchase carries.
		host.awaitPrinted("UnitySendMessage PayHandler handleResult 2,1,order-5");
		host.play.setSigningKey(gpSigningKey());
		buyOnPlay("com.zenlenia.gems_small");
		host.game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		host.awaitPrinted("UnitySendMessage PayHandler handleResult 1,1,order-5");

		Thread.sleep(2100);
		host.play.setSigningKey(null);
		LtPayJoys.doCharge(2, "order-6");
		host.answerPurchase(host.game);
		host.awaitPrinted("UnitySendMessage PayHandler handleResult 2,2,order-6");
		host.play.setSigningKey(gpSigningKey());
		buyOnPlay("com.zenlenia.gems_large");
		// no broadcast: the 20 s poll that the first charge started finds it
		host.awaitPrinted("UnitySendMessage PayHandler handleResult 1,2,order-6");
	}

	@Test
	public void purchaseSignedWithAnotherKeyIsNeverPaid() throws Exception {
		startLibrary();
		// A freshly generated key pair cannot match gpKey, so play's signature fails verification.
		host.play.setSigningKey(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		LtPayJoys.doCharge(1, "forged");
		host.answerPurchase(host.game);
		host.awaitPrinted("UnitySendMessage PayHandler handleResult 2,1,forged");

		host.game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		host.awaitInventoryQueries(2);
		// The broadcast's query ran, yet no paid result was ever printed.
		assertFalse(host.printed().contains("handleResult 1,"));
	}
}
