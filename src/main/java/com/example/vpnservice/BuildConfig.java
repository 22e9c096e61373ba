package com.example.vpnservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.vpnservice";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "0.1.47";
  public static final String BACKEND_BASE_URL = System.getProperty("backend.base.url", "https://api.backend.example");
  public static final String SUBSCRIPTION_PRODUCT_ID = "vpn.monthly";
}
