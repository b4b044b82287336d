/*
 * Swaps FlurryAgent's two logEvent methods for a shadow that records event names, then drives
 * every FlurryHelper event once while switched off and twice while on. The test checks the init
 * log, that nothing is recorded while off, the order of names in the first on pass, and a total
 * count showing the first-start event is sent only once.
 */
package com.d.flurryanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Flurry's classes are not Android classes, so they must be listed in instrumentedPackages for the
 * shadow to replace their static methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlurryHelperTest.FlurryEvents.class, instrumentedPackages = "com.flurry.android")
public class FlurryHelperTest {
	/** Keeps the name of each event that reaches Flurry. */
	@Implements(FlurryAgent.class)
	public static class FlurryEvents {
		/**
		 * Static, so the test clears it before counting and nothing recorded earlier, such as
		 * during init, is counted.
		 */
		static final List<String> names = new ArrayList<String>();

		@Implementation
		protected static FlurryEventRecordStatus logEvent(String name) {
			names.add(name);
			return FlurryEventRecordStatus.kFlurryEventRecorded;
		}

		@Implementation
		protected static FlurryEventRecordStatus logEvent(String name, Map<String, String> params) {
			// Parameters are ignored; only the event name is checked.
			return logEvent(name);
		}
	}

	private static void sendEveryEvent() {
		FlurryHelper.adLoadingTime("video", "ad", 1, 200L);
		FlurryHelper.buyGoods("gem", 1, "shop");
		FlurryHelper.chargeSuccess(1, "0.99", "shop");
		FlurryHelper.clickAd("home", "video", "ad");
		FlurryHelper.consumeGoods("gem", 1, "shop");
		FlurryHelper.doCharge(1, "0.99", "shop");
		FlurryHelper.endGameLevels(1, 2);
		FlurryHelper.errorAd("video", "ad");
		FlurryHelper.gameStart();
		FlurryHelper.homePage();
		FlurryHelper.quitGameLevels(1, 2);
		FlurryHelper.showAd("home", "video", "ad");
		FlurryHelper.startGameLevels(1, 2);
		FlurryHelper.videoSuccess("home", "video", "ad");
		FlurryHelper.gameFirstStart();
	}

	@Test
	public void eventsReachFlurryOnlyWhileSwitchedOnAndFirstStartOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FlurryHelper.flurryInit(activity);
		assertEquals("flurryApiKey:set", ShadowLog.getLogsForTag("FlurryHelper").get(0).msg);

		FlurryEvents.names.clear();
		FlurryHelper.flurrySwitch(false);
		sendEveryEvent();
		// game_first_start is still expected in the next pass, so calls made while switched off
		// must leave the first-start state untouched.
		assertTrue(FlurryEvents.names.isEmpty());

		FlurryHelper.flurrySwitch(true);
		sendEveryEvent();
		sendEveryEvent();
		assertEquals(Arrays.asList("ad_loading_time", "buy_goods", "charge_success", "click_ad", "consume_goods",
				"do_charge", "end_game_levels", "error_ad", "game_start", "home_page", "quit_game_levels", "show_ad",
				"start_game_levels", "video_success", "game_first_start"), FlurryEvents.names.subList(0, 15));
		// 29 is 15 from the first on pass plus 14 from the second, where game_first_start is not
		// sent again.
		assertEquals(29, FlurryEvents.names.size());
	}
}
