package com.zendatra.nordevik;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.bxplus.aligames";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "1.0.0";

  public static final int VERSION_CODE = 100;

  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
