package com.renreria.mate.criticalupdate;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.renreria.mate.criticalupdate";
  public static final String BUILD_TYPE = "uploadMate";
  public static final String FLAVOR = "mateProduction";
  public static final String APP_ID = "com.renreria.mate";
  public static final String APP_VERSION = "4.5.1.4";
  // Field from default config.
  public static final boolean LEAK_CANARY = false;
  // Field from build type: uploadMate
  public static final boolean DEBUG_NO_DEVICE = false;
  // Field from build type: uploadMate
  public static final boolean DEBUG_BT = false;
  // Field from build type: uploadMate
  public static final boolean EASTER_EGG = false;
  // Field from build type: uploadMate
  public static final boolean SERVER_CONFIG_STAGING = false;
  // Field from product flavor: mateProduction
  public static final String FLAVOR_app = "mate";
  // Field from product flavor: mateProduction
  public static final String FLAVOR_serverType = "production";
}
