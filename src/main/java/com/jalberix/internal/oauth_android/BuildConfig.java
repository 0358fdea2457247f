package com.jalberix.internal.oauth_android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalberix.internal.oauth_android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dashboardFlavor2";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String AUTH_URL = "https://hosting.bravaro.com";
  public static final boolean CHANGE_SERVER_AVAILABLE = false;
  public static final boolean MULTIPLY_ACCOUNTS = false;
}
