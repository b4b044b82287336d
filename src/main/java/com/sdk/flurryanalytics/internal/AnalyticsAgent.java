/*
 * Hands event names, alone or with a string parameter map, straight to FlurryAgent through one
 * lazily created shared instance, and keeps a one-time first-start flag in the private preferences
 * file "analytics_agent".
 */
package com.sdk.flurryanalytics.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Sends FlurryHelper's events to the Flurry SDK.
 */
public class AnalyticsAgent
{
  private static AnalyticsAgent instance = null;

  public static AnalyticsAgent getInstance()
  {
    if (instance == null)
      instance = new AnalyticsAgent();
    return instance;
  }

  public void logEvent(String name)
  {
    FlurryAgent.logEvent(name);
  }

  public void logEventWithParams(Context context, String name, Map<String, String> params)
  {
    FlurryAgent.logEvent(name, params);
  }

  /**
   * True only the first time it is asked on an install.
   */
  public boolean isFirstStart(Context context)
  {
    SharedPreferences settings = context.getSharedPreferences("analytics_agent", Context.MODE_PRIVATE);
    boolean first = settings.getBoolean("first_start", true);
    // commit() writes synchronously, so the next call, even straight after, reads false, while
    // this first call still returns the default true it read.
    if (first)
      settings.edit().putBoolean("first_start", false).commit();
    return first;
  }
}
