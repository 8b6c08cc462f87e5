/*
 * Shared constants for note size, page-unit scaling, reconnect timeouts, device name byte limits
 * and the battery notification level.
 */
package com.renreria.mate.controller;

public class SparkConfig {

    /**
     * Page units times DP_FACTOR give dp: 14800 × 0.04 = 592 and 21600 × 0.04 = 864, matching the
     * _DP sizes; 25 is its inverse.
     */
    public static final float DP_FACTOR = 0.04f;
    public static final int PAGE_UNITS_TO_DP_FACTOR = 25;
    public static final int NOTE_WIDTH = 14800;
    public static final int NOTE_HEIGHT = 21600;

    public static final int NOTE_WIDTH_DP = 592;
    public static final int NOTE_HEIGHT_DP = 864;

    public static final int A5_WIDTH_DP = 592;
    public static final int A5_HEIGHT_DP = 864;

    public static final int A4_WIDTH_DP = 864;
    public static final int A4_HEIGHT_DP = 1188;

    public static final int AUTO_CONNECT_RECONNECT_TIMEOUT = 3000;
    public static final int AUTO_CONNECT_PAIRING_RECONNECT_TIMEOUT = 30000;

    public static final int DEVICE_NAME_MAX_LENGTH_IN_BYTES = 26;
    public static final int VIPER_NAME_MAX_LENGTH_IN_BYTES = 23;

    public static final int DEFAULT_NOTE_BACKGROUND_COLOR = -1;

    public static final int BATTERY_LEVEL_NOTIFICATION_VALUE = 10;
}
