/*
 * Plays a Unity game against the pay SDK in one test. After setting up analytics and the SDK on
 * host.game, naming the handler and waiting for the first inventory query, it makes two charges
 * and an offer charge, answers each purchase screen and awaits each printed result line. Last it
 * drops the network, charges again and waits for at least nine stats bodies.
 */
package com.zenlenia.LtPayJoySdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.d.flurryanalytics.FlurryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The start: plays a Unity game's part. Robolectric is the Android host; Unity, Play's billing
 * service with its purchase screen (which answers unpaid) and the stats server are the stand-ins
 * of stubs/, and they print what they receive. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void playTheGame() throws Exception {
		final PayHost host = new PayHost();
		FlurryHelper.flurryInit(host.game);
		FlurryHelper.flurrySwitch(true);
		LtPayJoys.onCreate(host.game);
		LtPayJoys.setHandleName("PayHandler");
		host.awaitInventoryQueries(1);

		LtPayJoys.doCharge(1, "order-1", "shop");
		host.answerPurchase(host.game);
		// The expected line echoes the call: doCharge(1, "order-1") gives "2,1,order-1" and
		// doCharge(2, "order-2") gives "2,2,order-2", with the charge point second and the order
		// id third.
		host.awaitPrinted("handleResult 2,1,order-1");
		Thread.sleep(2100); // GpPayChannel.pay refuses a second charge within 2 s
		LtPayJoys.doCharge(2, "order-2", "bag");
		host.answerPurchase(host.game);
		host.awaitPrinted("handleResult 2,2,order-2");
		Thread.sleep(2100);
		LtPayJoys.offerCharge(1, "offer-1");
		host.answerPurchase(host.game);
		host.awaitPrinted("handleResult 2,1,offer-1");

		shadowOf((ConnectivityManager) host.game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LtPayJoys.doCharge(1, "no-network");
		host.awaitPrinted("handleResult 2,1,no-network");
		// Three stats bodies a charge: the charge, the purchase screen, and its failure.
		PayHost.await(new Callable<Boolean>() {
			public Boolean call() {
				return host.stats.bodies.size() >= 9;
			}
		});
		host.close();
	}
}
