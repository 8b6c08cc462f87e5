package com.renreria.mate.settings;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "uploadMate";
  public static final String FLAVOR = "mateProduction";
  public static final String APP_ID = "com.renreria.mate";
  public static final boolean EASTER_EGG = false;
  public static final String APP_VERSION = "4.5.1.4";
  public static final boolean DEBUG_NO_DEVICE = false;
  public static final boolean DEBUG_BT = false;
  public static final boolean SERVER_CONFIG_STAGING = false;
  public static final boolean LEAK_CANARY = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.renreria.mate.settings";
  public static final String FLAVOR_app = "mate";
  public static final String FLAVOR_serverType = "production";
}
