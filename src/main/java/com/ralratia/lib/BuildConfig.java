package com.ralratia.lib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.smartmovetaxis.smarthailapp.portpirie";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "portpirie";
  public static final int VERSION_CODE = 167;
  public static final String VERSION_NAME = "2.11.0";
}
