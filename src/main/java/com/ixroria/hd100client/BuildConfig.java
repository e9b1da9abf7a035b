package com.ixroria.hd100client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixroria.hd100client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "HD100";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "";
}
