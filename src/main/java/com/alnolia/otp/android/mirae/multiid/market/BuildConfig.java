package com.alnolia.otp.android.mirae.multiid.market;

/** Build constants; the server URLs can be pointed elsewhere by the system properties named below. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alnolia.otp.android.mirae.multiid.market";
  public static final String BUILD_TYPE = "release";
  public static final String MGW_URL = System.getProperty("otp.mgw.url", "https://mgw.otp-vendor.example:8443/");
  public static final String TIME_URL = System.getProperty("otp.time.url", "http://time1.otp-vendor.example/");
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "2.4.8";
}
