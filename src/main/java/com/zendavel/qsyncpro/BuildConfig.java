package com.zendavel.qsyncpro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zendavel.qsyncpro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorPublish";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "1.5.3.0718";
}
