package com.lanvitix.bgppdv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lanvitix.bgppdv";
  public static final String BUILD_TYPE = "release";
  public static final String AUTH_URI = "auth.example/";
  public static final int VERSION_CODE = 295;
  public static final String VERSION_NAME = "1.0.295";
}
