/*
 * Gives access to the app, device and account preference stores through static getters. It also
 * offers a small instance wrapper over the app preferences for the analytics opt-out flag. The
 * device getter runs the one-time copy of old device settings before returning the store.
 */
package com.renreria.mate.persistence;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private final AppPreferences appPreferences;

    private Preferences(AppPreferences appPreferences) {
        this.appPreferences = appPreferences;
    }

    /**
     * The instance form that AnalyticsUtils calls: the app preferences' analytics opt-out and
     * change listener.
     */
    public static Preferences getInstance(Context context) {
        // Builds a new wrapper on every call, and each wrapper uses whatever
        // AppPreferences.getInstance returns.
        return new Preferences(getAppPreferences(context));
    }

    public void registerOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        appPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public boolean getGoogleAnalyticsTrackingDisabled() {
        return appPreferences.getGoogleAnalyticsTrackingDisabled();
    }

    public void setGoogleAnalyticsTrackingDisabled(boolean disabled) {
        appPreferences.setGoogleAnalyticsTrackingDisabled(disabled);
    }

    public static AppPreferences getAppPreferences(Context context){
        return AppPreferences.getInstance(context);
    }

    public static DevicePreferences getDevicePreferences(Context context){
        DevicePreferences devicePrefs = DevicePreferences.getInstance(context);
        // Called on every fetch, but copyDevicePreferences does nothing once the device file is
        // marked non-empty.
        PreferenceUtils.copyDevicePreferences(devicePrefs, getAppPreferences(context));
        return devicePrefs;
    }

    public static InkSpaceAccountPreferences getInkspaceAccountPreferences(Context context) {
        return InkSpaceAccountPreferences.getInstance(context);
    }
}
