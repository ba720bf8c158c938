package com.welnemex.spectro;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welnemex.inspire.ncs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "colourpinPlayStore";
  public static final int VERSION_CODE = 1000240210;
  public static final String VERSION_NAME = "10.0.24-min-api-21-null";
  public static final boolean PREFER_COMPANION_DEVICE_API = false;
  public static final String FLAVOR_brand = "colourpin";
  public static final String FLAVOR_deployment = "playStore";
}
