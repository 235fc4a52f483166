package com.urbanairship.featureflag;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.urbanairship.featureflag";
  public static final String BUILD_TYPE = "release";
  public static final String AIRSHIP_VERSION = "18.1.6";
  public static final String SDK_VERSION = "!SDK-VERSION-STRING!:com.urbanairship.android:urbanairship-feature-flag:18.1.6";
}
