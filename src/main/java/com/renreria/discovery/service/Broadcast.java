/*
 * Collects the shared string and int constants that the commands and their receivers use to
 * exchange results as intents. A result is broadcast with ACTION_DATA_AVAILABLE and an
 * EXTRA_KEY_DATA_TYPE code. The payload goes under EXTRA_KEY_DATA, either as a single value or as
 * a Bundle keyed by DATA_KEY constants. For DATA_TYPE_ERROR, an error code goes under
 * EXTRA_KEY_ERROR instead. Being interface fields, all of these are implicitly public static
 * final, whatever modifiers each line spells out.
 */
package com.renreria.discovery.service;

public interface Broadcast {
    /**
     * Intent actions for the GATT connection lifecycle, from request through connected,
     * disconnected, failure and ready. Receivers match them by exact string.
     */
    static final String ACTION_GATT_CONNECTION_REQUESTED = "com.renreria.bluetooth.le.ACTION_GATT_CONNECTION_REQUESTED";
    static final String ACTION_GATT_CONNECTING = "com.renreria.bluetooth.le.ACTION_GATT_CONNECTING";
    static final String ACTION_GATT_CONNECTED = "com.renreria.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECT_REQUESTED =
            "com.renreria.bluetooth.le.ACTION_GATT_DISCONNECT_REQUESTED";
    public final static String ACTION_GATT_DISCONNECTING =
            "com.renreria.bluetooth.le.ACTION_GATT_DISCONNECTING";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.renreria.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_CONNECTION_FAILED =
            "com.renreria.bluetooth.le.ACTION_GATT_CONNECTION_FAILED";
    public final static String ACTION_GATT_SETUP_FAILED =
            "com.renreria.bluetooth.le.ACTION_GATT_SETUP_FAILED";
    public final static String ACTION_GATT_CONNECTION_REQUEST_FAILED =
            "com.renreria.bluetooth.le.ACTION_GATT_CONNECTION_REQUEST_FAILED";
    public final static String ACTION_GATT_READY =
            "com.renreria.bluetooth.le.ACTION_GATT_READY";
    /**
     * The one action the commands shown here use for every result, successful or failed. The type
     * extra tells results apart.
     */
    public final static String ACTION_DATA_AVAILABLE =
            "com.renreria.bluetooth.le.ACTION_DATA_AVAILABLE";

    /**
     * Holds an int DATA_TYPE code, which the receiver reads first to decide how to interpret
     * EXTRA_KEY_DATA.
     */
    static final String EXTRA_KEY_DATA_TYPE = "data_type";
    /**
     * Its content depends on the data type: an int for DATA_TYPE_BATTERY_LEVEL, or a Bundle for
     * DATA_TYPE_BATTERY_STATE and DATA_TYPE_DEVICE_INFO.
     */
    static final String EXTRA_KEY_DATA = "data";

    static final String DATA_KEY_FW_VERSION_MCU = "fw_version_mcu";
    static final String DATA_KEY_FW_VERSION_BLE = "fw_version_ble";
    static final String DATA_KEY_DEVICE_ID = "device_id";
    /**
     * Bundle keys for the device-info result. Every value stored under them is a String, including
     * the PnP ID, which is written as hex text.
     */
    static final String DATA_KEY_DEVICE_INFO_DEVICE_FW_REV = "info_fw_rev";
    static final String DATA_KEY_DEVICE_INFO_DEVICE_SW_REV = "info_sw_rev";
    static final String DATA_KEY_DEVICE_INFO_DEVICE_SERIAL_NO = "info_serial_no";
    static final String DATA_KEY_DEVICE_INFO_DEVICE_MODEL_NO = "info_device_model_no";
    static final String DATA_KEY_DEVICE_INFO_MANUFACTURER_NAME = "info_manufacturer_name";
    static final String DATA_KEY_DEVICE_INFO_DEVICE_PnP_ID = "info_pnp_id";

    /**
     * Bundle keys for note results.
     */
    static final String DATA_KEY_NOTE_RAW_FILE = "file_path";
    static final String DATA_KEY_NOTE_DATE = "file_date";
    static final String DATA_KEY_NOTE_DATA = "file_data";

    /**
     * Keys inside the battery-state Bundle: an int level from an unsigned byte and a boolean
     * charging flag.
     */
    static final String DATA_KEY_BATTERY_LEVEL = "battery_level";
    static final String DATA_KEY_BATTERY_IS_CHARGING = "battery_charging";

    /**
     * Bundle key for whether a connection confirmation is needed.
     */
    static final String DATA_KEY_CONNECTION_CONFIRMATION_NEEDED = "connection_confirmation_needed";

    /**
     * Carries one of the ERROR_ codes below when the data type is DATA_TYPE_ERROR.
     */
    static final String EXTRA_KEY_ERROR = "error";

    //data types
    static final int DATA_TYPE_ERROR = -1;
    /**
     * Type codes are compared by value only, so each must stay distinct from every other type
     * code, including -1 for errors. Gaps in the numbering carry no meaning in the code shown.
     */
    static final int DATA_TYPE_DEVICE_NAME_STRING = 1;
    static final int DATA_TYPE_DEVICE_FW_AND_ID = 2;
    static final int DATA_TYPE_CURRENT_TIME_LONG = 3;
    static final int DATA_TYPE_BATTERY_STATE = 4;
    static final int DATA_TYPE_REAL_TIME_DATA_TRANSFER_STATUS = 5;
    static final int DATA_TYPE_REAL_TIME_DATA_TRANSFER_DATA = 6;
    static final int DATA_TYPE_RECORDING_MODE_STATUS = 7;
    static final int DATA_TYPE_RECORDING_MODE_NUM_PAGES = 8;
    static final int DATA_TYPE_RECORDING_MODE_PAGE_TRANSFERRED = 9;
    static final int DATA_TYPE_DEVICE_NAME_SET = 10;
    static final int DATA_TYPE_DEVICE_DATE_SET = 11;
    static final int DATA_TYPE_RECORDING_MODE_PAGE_TRANSFER_COMPLETED = 12;
    static final int DATA_TYPE_CONNECTION_CONFIRMATION_REQUESTED = 13;
    static final int DATA_TYPE_CONNECTION_CONFIRMED = 14;
    static final int DATA_TYPE_APPLICATION_ID_CHECK_PASSED = 15;
    /**
     * Marks a Bundle of device-info strings, as sent by the device-info read command.
     */
    static final int DATA_TYPE_DEVICE_INFO = 20;
    /**
     * Marks a bare int battery level as the data extra, unlike DATA_TYPE_BATTERY_STATE, which
     * carries a Bundle.
     */
    static final int DATA_TYPE_BATTERY_LEVEL = 21;


    //Error codes for data type DATA_TYPE_ERROR
    public final static int ERROR_RECORDING_MODE_SERIALIZATION_FAILED = 1001;
    public final static int ERROR_ZERO_DEVICE_NAME_LENGTH_RECEIVED = 1003;
    /**
     * Error codes are not declared in numeric order. Each value only needs to be unique.
     */
    public final static int ERROR_NAME_IS_BLANK = 1002;
    public final static int ERROR_SET_TIME_COMMAND_FAILED = 1004;
    public final static int ERROR_SET_NAME_COMMAND_FAILED = 1005;
    public final static int ERROR_RECORDING_MODE_CRC_CHECK_FAILED = 1006;
    public final static int ERROR_REQUEST_CONNECTION_CONFIRMATION_COMMAND_FAILED = 1007;
    public final static int ERROR_CONNECTION_CONFIRMATION_FAILED = 1008;
    public final static int ERROR_RECORDING_MODE_UNEXPECTED_NACK = 1009;
    /**
     * Sent by the application id check when the device's status byte is non-zero.
     */
    public final static int ERROR_APPLICATION_ID_MISS_MATCH = 2000;

}
