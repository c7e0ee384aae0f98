package com.ixdalio.mogoroad;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixdalio.mogoroad";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "aapi21Google";
  public static final int VERSION_CODE = 384;
  public static final String VERSION_NAME = "3.12.1.21g";
  public static final String FLAVOR_aapi = "aapi21";
  public static final String FLAVOR_store = "google";
  public static final int STORE = 0;
}
