/*
 * Forwards named game and ad events to AnalyticsAgent, with their arguments turned into string
 * parameter maps, and starts the Flurry SDK with a key read from the app manifest. Every method
 * shares two static fields: mContext, set by flurryInit, and isSendFlurry, set by flurrySwitch.
 * Each event method does nothing until flurrySwitch(true) is called. The methods that pass
 * mContext give null if flurryInit has not run first. flurryInit does not check the switch, so the
 * SDK is built whether or not events are enabled.
 */
package com.d.flurryanalytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.sdk.flurryanalytics.internal.AnalyticsAgent;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper
{
  /**
   * Set by flurryInit and passed on by gameFirstStart and the parameterised event methods. It
   * stays null until flurryInit runs.
   */
  private static Context mContext = null;
  /**
   * Gates every event method. It starts false, so nothing is logged before flurrySwitch(true), and
   * flurrySwitch(false) silences events again.
   */
  private static boolean isSendFlurry = false;

  /**
   * Numbers become decimal strings before logging. For example, adStatus 1 and loadingTime 2500
   * are sent as "1" and "2500" under ad_status and ad_loading_time.
   */
  public static void adLoadingTime(String adType, String adName, int adStatus, long loadingTime)
  {
    Map<String, String> params;
    // The map is built only when sending is enabled, so a disabled switch allocates nothing.
    if (isSendFlurry)
    {
      params = new HashMap<String, String>();
      params.put("ad_type", adType);
      params.put("ad_name", adName);
      params.put("ad_status", String.valueOf(adStatus));
      params.put("ad_loading_time", String.valueOf(loadingTime));
      AnalyticsAgent.getInstance().logEventWithParams(mContext, "ad_loading_time", params);
    }
  }

  public static void buyGoods(String goodsName, int amount, String position)
  {
    Map<String, String> params;
    if (isSendFlurry)
    {
      params = new HashMap<String, String>();
      params.put("goods_name", goodsName);
      params.put("amount", String.valueOf(amount));
      params.put("position", position);
      AnalyticsAgent.getInstance().logEventWithParams(mContext, "buy_goods", params);
    }
  }

  /**
   * Uses the same parameter keys as doCharge and differs only in the event name.
   */
  public static void chargeSuccess(int chargePoint, String chargePrice, String position)
  {
    Map<String, String> params;
    if (isSendFlurry)
    {
      params = new HashMap<String, String>();
      params.put("charge_point", String.valueOf(chargePoint));
      params.put("charge_price", chargePrice);
      params.put("position", position);
      AnalyticsAgent.getInstance().logEventWithParams(mContext, "charge_success", params);
    }
  }

  public static void clickAd(String position, String adType, String adName)
  {
    Map<String, String> params;
    if (isSendFlurry)
    {
      params = new HashMap<String, String>();
      params.put("position", position);
      params.put("ad_type", adType);
      params.put("ad_name", adName);
      AnalyticsAgent.getInstance().logEventWithParams(mContext, "click_ad", params);
    }
  }

  public static void consumeGoods(String goodsName, int amount, String position)
  {
    Map<String, String> params;
    if (isSendFlurry)
    {
      params = new HashMap<String, String>();
      params.put("goods_name", goodsName);
      params.put("amount", String.valueOf(amount));
      params.put("position", position);
      AnalyticsAgent.getInstance().logEventWithParams(mContext, "consume_goods", params);
    }
  }

  public static void doCharge(int chargePoint, String chargePrice, String position)
  {
    Map<String, String> params;
    if (isSendFlurry)
    {
      params = new HashMap<String, String>();
      params.put("charge_point", String.valueOf(chargePoint));
      params.put("charge_price", chargePrice);
      params.put("position", position);
      AnalyticsAgent.getInstance().logEventWithParams(mContext, "do_charge", params);
    }
  }

  /**
   * Shares the keys game_type and game_level with startGameLevels and quitGameLevels. For example,
   * gameType 2 and gameLevel 5 give {game_type="2", game_level="5"}.
   */
  public static void endGameLevels(int gameType, int gameLevel)
  {
    Map<String, String> params;
    if (isSendFlurry)
    {
      params = new HashMap<String, String>();
      params.put("game_type", String.valueOf(gameType));
      params.put("game_level", String.valueOf(gameLevel));
      AnalyticsAgent.getInstance().logEventWithParams(mContext, "end_game_levels", params);
    }
  }

  public static void errorAd(String adType, String adName)
  {
    Map<String, String> params;
    if (isSendFlurry)
    {
      params = new HashMap<String, String>();
      params.put("ad_type", adType);
      params.put("ad_name", adName);
      AnalyticsAgent.getInstance().logEventWithParams(mContext, "error_ad", params);
    }
  }

  public static void flurryInit(Context context)
  {
    try
    {
      // Stored before the manifest lookup, so mContext is set even if the lookup throws and the
      // SDK is never built.
      mContext = context;
      // GET_META_DATA is needed for metaData to be filled. The key comes from a manifest meta-data
      // entry named "flurryApiKey". If that entry, or every meta-data entry, is missing, apiKey is
      // null and is passed to build unchanged.
      Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      String apiKey = metaData != null ? metaData.getString("flurryApiKey") : null;
      // Logs only whether the key was found, never the key itself.
      Log.i("FlurryHelper", "flurryApiKey:" + (apiKey != null ? "set" : "missing"));
      // SDK logging is turned on, and the listener writes a log line each time a session starts.
      new FlurryAgent.Builder().withLogEnabled(true).withListener(new FlurryAgentListener()
      {
        @Override
        public void onSessionStarted()
        {
          Log.i("FlurryHelper", "onSessionStarted");
        }
      }).build(context, apiKey);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      // An unknown package name is only printed. No SDK is built and the method returns normally.
      e.printStackTrace();
    }
  }

  /**
   * Can be called before or after flurryInit. It affects only the event methods.
   */
  public static void flurrySwitch(boolean enabled)
  {
    isSendFlurry = enabled;
  }

  public static void gameFirstStart()
  {
    // Because && short-circuits, isFirstStart is consulted only when sending is enabled.
    if (isSendFlurry && AnalyticsAgent.getInstance().isFirstStart(mContext))
      AnalyticsAgent.getInstance().logEvent("game_first_start");
  }

  public static void gameStart()
  {
    // Unlike the parameterised events, this method and homePage log without passing the context.
    if (isSendFlurry)
      AnalyticsAgent.getInstance().logEvent("game_start");
  }

  public static void homePage()
  {
    if (isSendFlurry)
      AnalyticsAgent.getInstance().logEvent("home_page");
  }

  public static void quitGameLevels(int gameType, int gameLevel)
  {
    Map<String, String> params;
    if (isSendFlurry)
    {
      params = new HashMap<String, String>();
      params.put("game_type", String.valueOf(gameType));
      params.put("game_level", String.valueOf(gameLevel));
      AnalyticsAgent.getInstance().logEventWithParams(mContext, "quit_game_levels", params);
    }
  }

  /**
   * showAd, clickAd and videoSuccess send the same three keys, position, ad_type and ad_name,
   * under different event names.
   */
  public static void showAd(String position, String adType, String adName)
  {
    Map<String, String> params;
    if (isSendFlurry)
    {
      params = new HashMap<String, String>();
      params.put("position", position);
      params.put("ad_type", adType);
      params.put("ad_name", adName);
      AnalyticsAgent.getInstance().logEventWithParams(mContext, "show_ad", params);
    }
  }

  public static void startGameLevels(int gameType, int gameLevel)
  {
    Map<String, String> params;
    if (isSendFlurry)
    {
      params = new HashMap<String, String>();
      params.put("game_type", String.valueOf(gameType));
      params.put("game_level", String.valueOf(gameLevel));
      AnalyticsAgent.getInstance().logEventWithParams(mContext, "start_game_levels", params);
    }
  }

  public static void videoSuccess(String position, String adType, String adName)
  {
    Map<String, String> params;
    if (isSendFlurry)
    {
      params = new HashMap<String, String>();
      params.put("position", position);
      params.put("ad_type", adType);
      params.put("ad_name", adName);
      AnalyticsAgent.getInstance().logEventWithParams(mContext, "video_success", params);
    }
  }
}
