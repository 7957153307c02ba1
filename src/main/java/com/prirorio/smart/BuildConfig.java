package com.prirorio.smart;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.prirorio.smart.remotecheck";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "publicCheck";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3-public-check";
  public static final String REMOTE_PREVIEW_ORIGIN = "";
}
