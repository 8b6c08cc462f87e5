package com.renreria.mate.util;

import android.content.Context;
import android.content.res.Resources;

import com.renreria.mate.app.BuildConfig;
import com.renreria.mate.R;

/**
 * The contents of the settings pages built on CustomDuplicateView.
 */
public class PreloadAttributes {

    public static CustomDuplicateViewAttributes getSettingsAboutAttributes(Context context) {
        Resources res = context.getResources();
        return new CustomDuplicateViewAttributes(R.drawable.settings_circle,
                res.getString(R.string.settings_header_about),
                res.getString(R.string.settings_about_version, BuildConfig.VERSION_NAME),
                null, null, true);
    }

    public static CustomDuplicateViewAttributes getSettingsAccessoriesAttributes(Resources res) {
        return new CustomDuplicateViewAttributes(R.drawable.settings_circle,
                res.getString(R.string.settings_header_accessories),
                res.getString(R.string.settings_accessories_description),
                res.getString(R.string.settings_view_all), null, false);
    }

    public static CustomDuplicateViewAttributes getSettingsOtherAppsAttributes(Resources res) {
        return new CustomDuplicateViewAttributes(R.drawable.settings_circle,
                res.getString(R.string.settings_item_other_apps),
                res.getString(R.string.settings_other_apps_description),
                res.getString(R.string.settings_view_all), null, false);
    }
}
