package com.ixreno.nerlos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixreno.nerlos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 339;
  public static final String VERSION_NAME = "3.3.9";
  public static final String ENVIRONMENT_NAME = "Production";
  public static final String BATTERY_LIMIT = "10";
  public static final String DOMAIN = "https://api.tagservice.example/api";
}
