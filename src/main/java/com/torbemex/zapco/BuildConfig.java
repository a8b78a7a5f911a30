package com.torbemex.zapco;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torbemex.zapco";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ZapcoRelease";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "IV.1.03";
  // Fields from build type: release
  public static final boolean ennableLog = false;
}
