/*
 * Holds the HTTP endpoints for ad, install, login, payment and test logging as public static
 * strings, and exposes each through a getter. Every getter reads its static field at call time, so
 * a reassignment made anywhere is seen by all later callers. The five getters directly below the
 * constructor are static, and the rest are instance methods that need the object returned by
 * getInstance.
 */
package com.common;

public class UrlConfig
{
  /**
   * Created lazily by getInstance. It carries no per-object state, because every value it exposes
   * is a static field.
   */
  private static UrlConfig instance;
  /**
   * These fields are neither final nor private, so they can be overwritten at runtime. The getters
   * return whatever value is current, not the initial one.
   */
  public static String URL_CLICK_NUM_FULLADLOG = "http://media.example/joyad/click2_stats";
  public static String URL_PAY_LOG = "http://stats.example/Log/GpPayStatNew";
  public static String URL_REQ_ADCONFIG = "http://config.example/api/Advert/ios_ad_config";
  public static String URL_REQ_ADOPERATION = "http://notify.example/index.php/notify/params";
  public static String URL_REQ_FULLAD = "http://media.example/jymg/ad";
  public static String URL_REQ_ICON = "http://stats.example/log/geticon";
  public static String URL_REQ_PACKAGE_NAME = "http://stats.example/Log/check_install_package";
  public static String URL_REQ_SPRINKLE = "http://config.example/api/Advert/gmgADIssue2";
  public static String URL_SEND_AD_ERRORCODE = "http://stats.example/log/stat_ad_errorcode";
  public static String URL_SEND_ADLOG = "http://stats.example/Log/adSwitchStat";
  public static String URL_SEND_ICONLOG = "http://stats.example/Log/on";
  public static String URL_SEND_OPERATIONLOG = "http://notify.example/index.php/notify/stats_new";
  public static String URL_SEND_PACKAGE_NAME = "http://stats.example/Log/stat_install_package";
  public static String URL_SEND_PIC_FULLADLOG = "http://media.example/jymg/statistics";
  public static String URL_SEND_TIME_LOG = "http://stats.example/Log/statInitTime";
  public static String URL_SHOW_AD_LOG = "http://stats.example/log/stat_adload_error";
  public static String URL_TEST_LOG = "http://stats.example/Log/GameTestLog";
  public static String URL_USER_LOGIN = "http://stats.example/log/gpStat";
  public static String URL_USER_LOGIN_TMP = "http://login.example";

  /**
   * Private, so getInstance is the only way to obtain an object.
   */
  private UrlConfig()
  {
  }

  /**
   * The first call creates the object and later calls return that same object. Instance getters
   * need it only as a receiver.
   */
  public static UrlConfig getInstance()
  {
    if (instance == null)
      instance = new UrlConfig();
    return instance;
  }

  /**
   * Static, unlike the getters from getURL_CLICK_NUM_FULLADLOG on, so it can be called as
   * UrlConfig.getURL_REQ_PACKAGE_NAME() without getInstance.
   */
  public static String getURL_REQ_PACKAGE_NAME()
  {
    return URL_REQ_PACKAGE_NAME;
  }

  public static String getURL_SEND_AD_ERRORCODE()
  {
    return URL_SEND_AD_ERRORCODE;
  }

  public static String getURL_SEND_PACKAGE_NAME()
  {
    return URL_SEND_PACKAGE_NAME;
  }

  public static String getURL_SEND_TIME_LOG()
  {
    return URL_SEND_TIME_LOG;
  }

  public static String getURL_SHOW_AD_LOG()
  {
    return URL_SHOW_AD_LOG;
  }

  /**
   * This and the getters after it need an object from getInstance(), yet any two objects would
   * return identical values because the field is static.
   */
  public String getURL_CLICK_NUM_FULLADLOG()
  {
    return URL_CLICK_NUM_FULLADLOG;
  }

  public String getURL_PAY_LOG()
  {
    return URL_PAY_LOG;
  }

  public String getURL_REQ_ADCONFIG()
  {
    return URL_REQ_ADCONFIG;
  }

  public String getURL_REQ_ADOPERATION()
  {
    return URL_REQ_ADOPERATION;
  }

  public String getURL_REQ_FULLAD()
  {
    return URL_REQ_FULLAD;
  }

  public String getURL_REQ_ICON()
  {
    return URL_REQ_ICON;
  }

  public String getURL_REQ_SPRINKLE()
  {
    return URL_REQ_SPRINKLE;
  }

  public String getURL_SEND_ADLOG()
  {
    return URL_SEND_ADLOG;
  }

  public String getURL_SEND_ICONLOG()
  {
    return URL_SEND_ICONLOG;
  }

  public String getURL_SEND_OPERATIONLOG()
  {
    return URL_SEND_OPERATIONLOG;
  }

  public String getURL_SEND_PIC_FULLADLOG()
  {
    return URL_SEND_PIC_FULLADLOG;
  }

  public String getURL_TEST_LOG()
  {
    return URL_TEST_LOG;
  }

  public String getURL_USER_LOGIN()
  {
    return URL_USER_LOGIN;
  }

  public String getURL_USER_LOGIN_TMP()
  {
    return URL_USER_LOGIN_TMP;
  }
}
