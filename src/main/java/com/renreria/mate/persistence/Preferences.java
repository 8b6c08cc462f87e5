package com.renreria.mate.persistence;

import android.content.Context;

public class Preferences {

    public static AppPreferences getAppPreferences(Context context){
        return AppPreferences.getInstance(context);
    }

    /**
     * Every call runs copyDevicePreferences, which copies only the first time.
     */
    public static DevicePreferences getDevicePreferences(Context context){
        DevicePreferences devicePrefs = DevicePreferences.getInstance(context);
        PreferenceUtils.copyDevicePreferences(devicePrefs, getAppPreferences(context));
        return devicePrefs;
    }

    public static InkSpaceAccountPreferences getInkspaceAccountPreferences(Context context) {
        return InkSpaceAccountPreferences.getInstance(context);
    }
}
