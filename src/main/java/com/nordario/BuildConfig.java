package com.nordario;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nordario";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 129;
  public static final String VERSION_NAME = "1.86";
  public static final String API_ENDPOINT = "https://api.finance.example/";
  public static final String BULLION_ENDPOINT = "https://bullion.partner.finance.example/";
  public static final String ENV_NAME = "production";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
