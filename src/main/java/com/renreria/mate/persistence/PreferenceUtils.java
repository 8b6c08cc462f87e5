/*
 * Static helpers for preferences: a four-digit export counter label, numeric version comparison, a
 * one-time copy of device settings from the app preferences into the device preference file, and
 * an airplane-mode check.
 */
package com.renreria.mate.persistence;

import android.content.Context;
import android.provider.Settings;
import androidx.annotation.NonNull;

import com.renreria.mate.controller.SparkConfig;
import com.renreria.smartpad.enums.DeviceType;

public class PreferenceUtils {

    /**
     * Left-pads to four digits: 7 gives "0007", 42 gives "0042" and 9999 stays "9999". Values of
     * 10000 and above fall back to "0001".
     */
    public static String getExportId(int nextInt) {
        if (nextInt < 10) {
            return "000" + nextInt;
        } else if (nextInt < 100) {
            return "00" + nextInt;
        } else if (nextInt < 1000) {
            return "0" + nextInt;
        } else if (nextInt < 10000) {
            return "" + nextInt;
        }
        return "0001";
    }

    /**
     * Drops everything after the first hyphen, then compares dot-separated parts numerically, so
     * "1.10-beta" against "1.9" gives 10 - 9 = 1. If all shared parts match, the string with more
     * parts is larger, so "1.2" against "1.2.0" gives -1. A non-numeric part throws
     * NumberFormatException.
     */
    public static int compareVersions(@NonNull String lhs, @NonNull String rhs){
        String left = stripSuffix(lhs);
        String right = stripSuffix(rhs);

        String[] lhsDigits = left.split("\\.");
        String[] rhsDigits = right.split("\\.");

        for (int i = 0; i < lhsDigits.length && i < rhsDigits.length; i++) {
            int lhsInt = Integer.parseInt(lhsDigits[i]);
            int rhsInt = Integer.parseInt(rhsDigits[i]);

            if (lhsInt != rhsInt) {
                return lhsInt - rhsInt;
            }
        }

        return lhsDigits.length - rhsDigits.length;
    }

    private static String stripSuffix(String ver) {
        int idx = ver.indexOf("-");
        return (idx < 0) ? ver : ver.substring(0, idx);
    }

    public static void copyDevicePreferences(DevicePreferences devicePrefs, AppPreferences appPreferences){
        // Runs only while the device file is marked empty and clears that mark at the end, so
        // later calls skip the copy. Absent old keys give -1 for battery and sync time, background
        // sync on, and orientation 0.
        if(devicePrefs.isPrefFileEmpty()) {
            String address = appPreferences.getAppPreferences().getString("deviceAddress", null);
            devicePrefs.setDeviceAddress(address);

            String name = appPreferences.getAppPreferences().getString("deviceName", null);
            devicePrefs.setDeviceName(name);

            devicePrefs.setDeviceLastBatteryLevel(appPreferences.getAppPreferences().getInt("deviceLastBatteryStatus", -1));
            devicePrefs.setDeviceLastSyncTime(appPreferences.getAppPreferences().getLong("deviceLastSyncTime", -1));
            devicePrefs.setDeviceFirmwareVersion(appPreferences.getAppPreferences().getString("deviceFirmwareVersion", null));
            devicePrefs.setDeviceBackgroundSyncEnabled(appPreferences.getAppPreferences().getBoolean("deviceBackgroundSyncEnabled", true));
            devicePrefs.setPreferredOrientation(appPreferences.getAppPreferences().getInt("orientation", 0));

            // Page size and pad type are filled in only when an old address exists, and the type
            // is then always DISCOVERY.
            if (address != null) {
                devicePrefs.setWidth(SparkConfig.NOTE_WIDTH);
                devicePrefs.setHeight(SparkConfig.NOTE_HEIGHT);
                devicePrefs.setDeviceType(DeviceType.DISCOVERY);
            }
            devicePrefs.setPrefFileEmpty(false);
        }
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Any nonzero value of the global setting counts as on; 0 is assumed when the setting is
        // missing.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
