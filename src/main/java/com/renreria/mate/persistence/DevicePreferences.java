/*
 * Keeps the paired device's properties in its own private SharedPreferences file, named after the
 * package plus ".pref.device", through a single lazily created instance. A stored address is what
 * counts as a paired device, and forgetPairedDevice removes the per-device keys while leaving
 * type, orientation and a few flags in place. Some values are derived on read: dp sizes are
 * computed from raw sizes and cached, and a legacy type name is rewritten when first read.
 * setDeviceType stores the type together with its live mode support, which supportLiveMode reads
 * back.
 */
package com.renreria.mate.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.renreria.smartpad.enums.DeviceType;

public class DevicePreferences {

    public static final String KEY_DEVICE_BACKGROUND_SYNC_ENABLED = "deviceBackgroundSyncEnabled";
    // used when device preference file was changed incorrectly or migrated incorrectly
    private static final String KEY_PREF_EMPTY = "prefFileEmpty";

    static final String KEY_DEVICE_ADDRESS = "deviceAddress";
    static final String KEY_DEVICE_NAME = "deviceName";
    static final String KEY_DEVICE_LAST_BATTERY_LEVEL = "deviceLastBatteryStatus";
    static final String KEY_DEVICE_TYPE = "deviceType";
    static final String KEY_DEVICE_LAST_SYNC_TIME = "deviceLastSyncTime";
    static final String KEY_DEVICE_FIRMWARE_VERSION = "deviceFirmwareVersion";
    static final String KEY_DEVICE_ORIENTATION = "deviceOrientation";
    static final String KEY_DEVICE_WIDTH_DP = "deviceWidthDP";
    static final String KEY_DEVICE_WIDTH = "deviceWidth";
    static final String KEY_DEVICE_HEIGHT_DP = "deviceHeightDP";
    static final String KEY_DEVICE_HEIGHT = "deviceHeight";
    static final String KEY_SUPPORT_LIVE_MODE = "supportLiveMode";

    private static final String DEVICE_PREF_NAME = ".pref.device";

    /**
     * Opened once in the constructor; all accessors use this file, separate from the one
     * AppPreferences uses.
     */
    private SharedPreferences devicePreferences;

    private static DevicePreferences instance = null;

    /**
     * Lazily creates the shared instance; later calls ignore their context argument.
     */
    protected static DevicePreferences getInstance(Context context) {
        if (instance == null) {
            instance = new DevicePreferences(context);
        }
        return instance;
    }

    private DevicePreferences(Context context) {
        devicePreferences = context.getSharedPreferences(context.getPackageName() + DEVICE_PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setDeviceAddress(String address) {
        devicePreferences.edit().putString(KEY_DEVICE_ADDRESS, address).apply();
    }

    public String getDeviceAddress() {
        return devicePreferences.getString(KEY_DEVICE_ADDRESS, null);
    }

    public void setDeviceName(final String name) {
        devicePreferences.edit().putString(KEY_DEVICE_NAME, name).apply();
    }

    public String getDeviceName() {
        return devicePreferences.getString(KEY_DEVICE_NAME, null);
    }

    public void setDeviceLastBatteryLevel(final int level) {
        devicePreferences.edit().putInt(KEY_DEVICE_LAST_BATTERY_LEVEL, level).apply();
    }

    public int getDeviceLastBatteryLevel() {
        // -1 when no level has been stored.
        return devicePreferences.getInt(KEY_DEVICE_LAST_BATTERY_LEVEL, -1);
    }

    public void setDeviceLastSyncTime(long time) {
        devicePreferences.edit().putLong(KEY_DEVICE_LAST_SYNC_TIME, time).apply();
    }

    public long getDeviceLastSyncTime() {
        return devicePreferences.getLong(KEY_DEVICE_LAST_SYNC_TIME, -1);
    }

    public void setDeviceFirmwareVersion(String version) {
        devicePreferences.edit().putString(KEY_DEVICE_FIRMWARE_VERSION, version).apply();
    }

    public String getDeviceFirmwareVersion() {
        return devicePreferences.getString(KEY_DEVICE_FIRMWARE_VERSION, null);
    }

    public boolean hasPairedDevice() {
        // Pairing is judged by the address alone; other device keys may still hold values while
        // this returns false.
        return getDeviceAddress() != null;
    }

    /**
     * Clear the stored properties of the paired device
     */
    public void forgetPairedDevice() {
        SharedPreferences.Editor editor = devicePreferences.edit();
        // Only these keys are cleared. Device type, orientation, background sync and the
        // empty-file flag are kept. So getDeviceType can still return the old
        // device's value while hasPairedDevice is false.
        String[] deviceKeys = {
                KEY_DEVICE_ADDRESS,
                KEY_DEVICE_FIRMWARE_VERSION,
                KEY_DEVICE_LAST_BATTERY_LEVEL,
                KEY_DEVICE_LAST_SYNC_TIME,
                KEY_DEVICE_NAME,
                KEY_DEVICE_WIDTH,
                KEY_DEVICE_HEIGHT,
                KEY_DEVICE_WIDTH_DP,
                KEY_DEVICE_HEIGHT_DP,
                KEY_SUPPORT_LIVE_MODE
        };
        for (String key : deviceKeys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public void setDeviceBackgroundSyncEnabled(boolean enabled) {
        devicePreferences.edit().putBoolean(KEY_DEVICE_BACKGROUND_SYNC_ENABLED, enabled).apply();
    }

    public boolean getDeviceBackgroundSyncEnabled() {
        // Defaults to true, and forgetPairedDevice leaves it untouched.
        return devicePreferences.getBoolean(KEY_DEVICE_BACKGROUND_SYNC_ENABLED, true);
    }

    protected void setPrefFileEmpty(boolean isEmpty) {
        devicePreferences.edit().putBoolean(KEY_PREF_EMPTY, isEmpty).apply();
    }

    protected boolean isPrefFileEmpty() {
        // Defaults to true, so a file without this flag is treated as empty until
        // setPrefFileEmpty(false) is stored.
        return devicePreferences.getBoolean(KEY_PREF_EMPTY, true);
    }

    public void setPreferredOrientation(int orientation) {
        devicePreferences.edit().putInt(KEY_DEVICE_ORIENTATION, orientation).apply();
        
    }

    public int getPreferredOrientation() {
        // SparkOrientation holds the named values; PORTRAIT (0) is returned when nothing is
        // stored.
        return devicePreferences.getInt(KEY_DEVICE_ORIENTATION, SparkOrientation.PORTRAIT);
    }

    public void setWidth(int width) {
        devicePreferences.edit().putInt(KEY_DEVICE_WIDTH, width).apply();
    }

    public void setWidthDP(int width) {
        devicePreferences.edit().putInt(KEY_DEVICE_WIDTH_DP, width).apply();
    }

    /**
     * Derives the dp width from the raw width when none is stored and caches it: a raw width of
     * 2500 gives 100, which is written back so later calls read it directly. With no raw width it
     * returns 0 without writing; a raw width under 25 yields 0, so the derivation runs again on
     * each call.
     */
    public int getWidthDP() {
        int widthDP = devicePreferences.getInt(KEY_DEVICE_WIDTH_DP, 0);
        if (widthDP == 0 && getWidth()!=0) {
            widthDP = getWidth() / 25;
            setWidthDP(widthDP);
        }
        return widthDP;
    }

    public int getWidth() {
        return devicePreferences.getInt(KEY_DEVICE_WIDTH, 0);
    }

    public void setHeightDP(int height) {
        devicePreferences.edit().putInt(KEY_DEVICE_HEIGHT_DP, height).apply();
    }

    public void setHeight(int height) {
        devicePreferences.edit().putInt(KEY_DEVICE_HEIGHT, height).apply();
    }

    /**
     * Same derivation as getWidthDP: a height of 1250 gives 50 and is cached, and 0 is returned
     * when no raw height is stored.
     */
    public int getHeightDP() {
        int heightDP = devicePreferences.getInt(KEY_DEVICE_HEIGHT_DP, 0);
        if (heightDP==0 && getHeight()!=0) {
            heightDP = getHeight() / 25;
            setHeightDP(heightDP);
        }
        return heightDP;
    }
    
    public int getHeight() {
        return devicePreferences.getInt(KEY_DEVICE_HEIGHT, 0);
    }

    /**
     * deviceType must not be null, since a switch on a null enum throws NullPointerException.
     */
    public void setDeviceType(DeviceType deviceType) {
        boolean supportLiveMode = false;
        // Only COLUMBIA_CONSUMER, COLUMBIA_CREATIVE and VIPER get live mode; every other type
        // stores false.
        switch (deviceType) {
            case COLUMBIA_CONSUMER:
            case COLUMBIA_CREATIVE:
            case VIPER:
                supportLiveMode = true;
                break;
        }
        // The type's name and the live mode flag go into one edit, so supportLiveMode matches the
        // stored type once it is applied.
        devicePreferences.edit().putString(KEY_DEVICE_TYPE, deviceType.toString())
                .putBoolean(KEY_SUPPORT_LIVE_MODE, supportLiveMode).apply();
    }

    /**
     * Check whether the paired device supports live mode
     *
     * @return <code>true</code> if live mode is supported, <code>false</code> otherwise
     */
    public boolean supportLiveMode() {
        // False when no type has been stored, or after forgetPairedDevice removes the flag.
        return devicePreferences.getBoolean(KEY_SUPPORT_LIVE_MODE, false);
    }

    /**
     * Check what the {@link DeviceType} of the paired device, <code>null</code> otherwise
     *
     * @return {@link DeviceType}
     */
    public DeviceType getDeviceType() {
        DeviceType deviceType = null;
        // The type is stored as the enum constant's name; null is returned when none has been
        // stored.
        String type = devicePreferences.getString(KEY_DEVICE_TYPE, null);
        if (type != null) {
            // a stored "COLUMBIA" value is replaced by COLUMBIA_CONSUMER
            if (type.equals("COLUMBIA")) {
                // Rewrites the stored value, which also sets the live mode flag to true, so later
                // reads take the valueOf branch.
                setDeviceType(DeviceType.COLUMBIA_CONSUMER);
                deviceType = DeviceType.COLUMBIA_CONSUMER;
            } else {
                // valueOf throws IllegalArgumentException for a stored name that matches no
                // DeviceType constant.
                deviceType = DeviceType.valueOf(type);
            }
        }
        return deviceType;
    }

    public interface SparkOrientation {
        int PORTRAIT = 0;
        int LANDSCAPE = 1;
        int REVERSE_PORTRAIT = 2;
        int REVERSE_LANDSCAPE = 3;
    }

    /**
     * Carries a device snapshot; the constructor sets only address and type, and the other fields
     * keep 0 or null until their setters run. The fields are package-private, so classes in this
     * package read them directly.
     */
    public static class DeviceInfoHolder {
        String deviceAddress;
        DeviceType deviceType;
        String firmwareVer;
        int width;
        int height;
        int batteryLevel;
        long timestamp;

        public DeviceInfoHolder (String deviceAddress, DeviceType deviceType) {
            this.deviceAddress = deviceAddress;
            this.deviceType = deviceType;
        }

        public String getDeviceAddress() {
            return deviceAddress;
        }

        public DeviceType getDeviceType() {
            return deviceType;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setNoteSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void setBatteryLevel(int batteryLevel) {
            this.batteryLevel = batteryLevel;
        }

        public void setFirmwareVer(String firmwareVer) {
            this.firmwareVer = firmwareVer;
        }
    }


    /**
     * Marks a name set in settings that the device itself does not have yet.
     */
    public void setDeviceNameChanged(boolean changed) {
        // The "deviceNameChanged" literal is also read by isDeviceNameChanged; both must change
        // together.
        devicePreferences.edit().putBoolean("deviceNameChanged", changed).apply();
    }

    /** The paired device for the newer smartpad service; null with none paired. */
    public DeviceInfoHolder getInkDeviceInfo() {
        // Built fresh on each call from the stored address and type; getDeviceType may rewrite a
        // legacy stored type as a side effect.
        return hasPairedDevice() ? new DeviceInfoHolder(getDeviceAddress(), getDeviceType()) : null;
    }

    public boolean isDeviceNameChanged() {
        return devicePreferences.getBoolean("deviceNameChanged", false);
    }

    /**
     * Gives direct access to the device file; writes through it skip what the setters keep in
     * step, such as the live mode flag stored with the type.
     */
    public SharedPreferences getSharedPreferences() {
        return devicePreferences;
    }
}
