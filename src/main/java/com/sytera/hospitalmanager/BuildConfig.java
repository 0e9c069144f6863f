package com.sytera.hospitalmanager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sytera.hospitalmanager";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.16.1";
  public static final int VERSION_CODE = 18;
}
