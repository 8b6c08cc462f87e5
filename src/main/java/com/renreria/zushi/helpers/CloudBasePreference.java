/*
 * Keeps one process-wide SharedPreferences handle, opened by setSharedPreference, and offers
 * static typed reads and writes against that single private store. Every other method throws a
 * plain Exception until setSharedPreference has run, so it must be called first. Writes commit
 * synchronously, and absent keys read back as "", 0 or false. clearPreference wipes the store but
 * writes three identifier keys back afterwards.
 */
package com.renreria.zushi.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The class CloudBasePreference is a helper class to maintain the shared preference
 * by means of a key value pair.
 */
public final class CloudBasePreference {

    /**
     * Shared by all static methods; it stays null until setSharedPreference runs, which is the
     * null check each accessor makes.
     */
    private static SharedPreferences prefSetting = null;
    private static Context context = null;

    /**
     * Name of the preferences file that setSharedPreference opens in MODE_PRIVATE.
     */
    private static String CLOUDBASE_PREFERENCE = "CloudBasePreference";

    public static final String KEY_EDINBURGH_INSTALLER_ID = "edinburgh-installer-id";

    public static final String KEY_LAST_UPDATE_DATE = "inkpsace-last-update-date";

    /**
     * Calling this again replaces both fields, so every later read and write goes to the store
     * opened from the most recent context.
     */
    public static void setSharedPreference(Context c) {
        context = c;
        prefSetting = context.getSharedPreferences(CLOUDBASE_PREFERENCE, Context.MODE_PRIVATE);
    }

    public static String getPreference(String key) throws Exception {

        if (prefSetting == null) {
            throw new Exception("Preference not initialised yet");
        } else {
            // An absent key returns "", so a caller cannot tell an unset key from a stored empty
            // string.
            return prefSetting.getString(key, "");
        }

    }

    public static int getIntPreference(String key) throws Exception {

        if (prefSetting == null) {
            throw new Exception("Preference not initialised yet");
        } else {
            // Returns 0 for an absent key; a stored 0 reads back the same.
            return prefSetting.getInt(key, 0);
        }

    }

    public static long getLongPreference(String key) throws Exception {

        if (prefSetting == null) {
            throw new Exception("Preference not initialised yet");
        } else {
            return prefSetting.getLong(key, 0);
        }

    }

    public static void setPreference(String key, String value) throws Exception {
        if (prefSetting == null) {
            throw new Exception("Preference not initialised yet");
        } else {
            SharedPreferences.Editor editor = prefSetting.edit();
            editor.putString(key, value);
            // commit writes synchronously before returning; its boolean result is not checked
            // here.
            editor.commit();
        }
    }

    public static void setPreference(String key, int value) throws Exception {
        if (prefSetting == null) {
            throw new Exception("Preference not initialised yet");
        } else {
            SharedPreferences.Editor editor = prefSetting.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static void setPreference(String key, long value) throws Exception {
        if (prefSetting == null) {
            throw new Exception("Preference not initialised yet");
        } else {
            SharedPreferences.Editor editor = prefSetting.edit();
            editor.putLong(key, value);
            editor.commit();
        }
    }

    public static void setPreference(String key, boolean value) throws Exception {
        if (prefSetting == null) {
            throw new Exception("Preference not initialised yet");
        } else {
            SharedPreferences.Editor editor = prefSetting.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    public static void clearPreference() throws Exception {

        if (prefSetting == null)
            throw new Exception("Preference not initialised yet");
        else {
            // The three identifiers are read before the clear and written back after it; a key
            // that was absent reads as "" and is then stored as "", so after a clear all three
            // keys exist.
            try {
                // Device and installation identifiers survive the clear.
                String sDeviceName = CloudBasePreference.getPreference("edinburgh-device-name");
                String sAppInstallId = CloudBasePreference.getPreference("edinburgh-app-init-id");
                String sInstallerId = CloudBasePreference.getPreference(CloudBasePreference.KEY_EDINBURGH_INSTALLER_ID);

                SharedPreferences.Editor editor = prefSetting.edit();
                editor.clear();
                editor.commit();

                CloudBasePreference.setPreference("edinburgh-device-name", sDeviceName);
                CloudBasePreference.setPreference("edinburgh-app-init-id", sAppInstallId);
                CloudBasePreference.setPreference(CloudBasePreference.KEY_EDINBURGH_INSTALLER_ID, sInstallerId);
            } catch (Exception e) {
                // Exceptions from the read, clear and restore steps are printed and not rethrown,
                // so the caller returns normally even if a restore write did not happen.
                e.printStackTrace();
            }
        }
    }

    public static void removePreference(String key) throws Exception {
        if (prefSetting == null) {
            throw new Exception("Preference not initialised yet");
        } else {
            try {
                SharedPreferences.Editor editor = prefSetting.edit();
                // Removing a key that is not present leaves the store unchanged.
                editor.remove(key);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean getBooleanPreference(String key) throws Exception {
        if (prefSetting == null) {
            throw new Exception("Preference not initialised yet");
        }
        // Returns false for an absent key, the same value as a stored false.
        return prefSetting.getBoolean(key, false);
    }
}
