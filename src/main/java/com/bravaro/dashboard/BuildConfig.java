package com.bravaro.dashboard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalberix.dashboard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dashboardFlavor2";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "1.2.61";
}
