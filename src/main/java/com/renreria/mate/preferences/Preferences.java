package com.renreria.mate.preferences;

import android.content.Context;

import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.InkSpaceAccountPreferences;

/**
 * Settings facade. The device and account settings are the ones in persistence/, over the same
 * files.
 */
public class Preferences {

    public static AppPreferences getAppPreferences(Context context) {
        return AppPreferences.getInstance(context);
    }

    public static DevicePreferences getDevicePreferences(Context context) {
        return com.renreria.mate.persistence.Preferences.getDevicePreferences(context);
    }

    public static InkSpaceAccountPreferences getInkspaceAccountPreferences(Context context) {
        return com.renreria.mate.persistence.Preferences.getInkspaceAccountPreferences(context);
    }
}
