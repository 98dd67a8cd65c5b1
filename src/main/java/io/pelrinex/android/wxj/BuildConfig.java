package io.pelrinex.android.wxj;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.pelrinex.android.wxj";
  public static final String BUILD_TYPE = "release";
}
