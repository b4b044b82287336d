/*
 * Checks the JSON body that PayReporter.uploadLog posts. Before each test, UrlConfig.URL_PAY_LOG
 * is pointed at a new local StatsServer and PayReporter.instance is cleared; each test then
 * uploads one report and reads its body back from the server's queue. One test checks every field
 * against the test app, and the other gives cgId no underscore and expects both ids to be dropped.
 */
package com.zenlenia.LtPayJoySdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;

import com.common.UrlConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class PayReporterTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private StatsServer stats;

	@Before
	public void startStats() throws Exception {
		stats = new StatsServer();
		UrlConfig.URL_PAY_LOG = stats.payLogUrl();
		PayReporter.instance = null;
	}

	@After
	public void stopStats() {
		stats.stop();
	}

	private JSONObject upload() throws Exception {
		PayReporter.getInstance(context).uploadLog(1, 1, "0.99", 0);
		// poll gives null if nothing arrives within ten seconds, so a lost upload ends the wait
		// instead of hanging the test.
		return new JSONObject(stats.bodies.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void uploadLogPostsTheReportToThePayLogUrl() throws Exception {
		JSONObject body = upload();
		assertEquals(1, body.getInt("type"));
		assertEquals(1, body.getInt("chargePoint"));
		assertEquals(0, body.getInt("result"));
		assertEquals("0.99", body.getString("price"));
		assertEquals("34", body.getString("gameId"));
		assertEquals("12", body.getString("channelId"));
		assertEquals(context.getPackageName(), body.getString("packageName"));
		assertEquals("2.0.3", body.getString("payVersion"));
		assertEquals("1.0", body.getString("versionName"));
		assertEquals(Build.MODEL, body.getString("model"));
	}

	@Test
	public void cgIdWithoutUnderscoreSendsNeitherId() throws Exception {
		// This edits the package info Robolectric serves for the test app, so a later meta-data
		// lookup sees cgId "1234".
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.putString("cgId", "1234");
		JSONObject body = upload();
		assertFalse(body.has("gameId"));
		assertFalse(body.has("channelId"));
		assertEquals(context.getPackageName(), body.getString("packageName"));
	}
}
