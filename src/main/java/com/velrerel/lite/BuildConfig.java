package com.velrerel.lite;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velrerel.lite";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100300;
  public static final String VERSION_NAME = "1.2.0";
}
