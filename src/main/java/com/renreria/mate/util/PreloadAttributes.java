/*
 * Builds the fixed contents of the settings, pairing and onboarding pages from string resources.
 * Each method makes a fresh object, so a caller may change its padding or action text without
 * affecting other pages. Most pages use CustomDuplicateViewAttributes, where a null button or
 * action text hides that control; the naming and orientation steps use setter-based attribute
 * classes instead. Every CustomDuplicateViewAttributes here uses the same circle image.
 */
package com.renreria.mate.util;

import android.content.Context;
import android.content.res.Resources;

import com.renreria.mate.app.BuildConfig;
import com.renreria.mate.R;

/**
 * The contents of the settings and onboarding pages built on CustomDuplicateView.
 */
public class PreloadAttributes {

    /**
     * Only this page takes a Context, and only to reach its resources; the description carries the
     * app's version name, and the last argument turns on the About-screen customization.
     */
    public static CustomDuplicateViewAttributes getSettingsAboutAttributes(Context context) {
        Resources res = context.getResources();
        return new CustomDuplicateViewAttributes(R.drawable.settings_circle,
                res.getString(R.string.settings_header_about),
                res.getString(R.string.settings_about_version, BuildConfig.VERSION_NAME),
                null, null, true);
    }

    /**
     * Accessories and other-apps pages share the view-all button text and have no action text.
     */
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

    /**
     * Turn-on step: a Next button and no action text, so the action text starts hidden.
     */
    public static CustomDuplicateViewAttributes getTurnOnSparkAttributes(Resources res) {
        return new CustomDuplicateViewAttributes(R.drawable.settings_circle,
                res.getString(R.string.pair_turn_on_title),
                res.getString(R.string.pair_turn_on_description),
                res.getString(R.string.pair_button_next), null, false);
    }

    /**
     * Search and confirm steps pass null for both texts, so these steps show neither a button nor
     * an action text.
     */
    public static CustomDuplicateViewAttributes getDiscoveryPairingAttributes(Resources res) {
        return new CustomDuplicateViewAttributes(R.drawable.settings_circle,
                res.getString(R.string.pair_search_title),
                res.getString(R.string.pair_search_description),
                null, null, false);
    }

    public static CustomDuplicateViewAttributes getConfirmConnectionAttributes(Resources res) {
        return new CustomDuplicateViewAttributes(R.drawable.settings_circle,
                res.getString(R.string.pair_confirm_title),
                res.getString(R.string.pair_confirm_description),
                null, null, false);
    }

    /**
     * The hint is stored as a string resource id rather than resolved text, unlike the title and
     * button text.
     */
    public static DiscoveryNamingAttributes getDiscoveryNamingAttributes(Resources res) {
        DiscoveryNamingAttributes attributes = new DiscoveryNamingAttributes();
        attributes.setTitle(res.getString(R.string.pair_naming_title));
        attributes.setButtonText(res.getString(R.string.pair_button_next));
        attributes.setHintID(R.string.discovery_naming_hint);
        return attributes;
    }

    /**
     * Only the title and the Next button text are set here.
     */
    public static DiscoveryOrientationViewAttributes getDiscoveryOrientationAttributes(Resources res) {
        DiscoveryOrientationViewAttributes attributes = new DiscoveryOrientationViewAttributes();
        attributes.setTitle(res.getString(R.string.pair_orientation_title));
        attributes.setButtonText(res.getString(R.string.pair_button_next));
        return attributes;
    }

    /**
     * Welcome, connect-device and sign-up pages pass both a button text and an action text, so
     * both controls start visible.
     */
    public static CustomDuplicateViewAttributes getOnBoardingWelcomeScreenAttributes(Resources res) {
        return new CustomDuplicateViewAttributes(R.drawable.settings_circle,
                res.getString(R.string.on_boarding_welcome_title),
                res.getString(R.string.on_boarding_welcome_description),
                res.getString(R.string.on_boarding_button_setup_spark),
                res.getString(R.string.on_boarding_button_have_cloud_account), false);
    }

    /**
     * Here the button offers offline use and the action text carries the login label.
     */
    public static CustomDuplicateViewAttributes getConnectDevice(Resources res) {
        return new CustomDuplicateViewAttributes(R.drawable.settings_circle,
                res.getString(R.string.on_boarding_connect_device_title),
                res.getString(R.string.on_boarding_connect_device_description),
                res.getString(R.string.on_boarding_button_use_offline),
                res.getString(R.string.cloud_login_button_label_loging), false);
    }

    /**
     * Sign-up label on the button, not-now label as the action text.
     */
    public static CustomDuplicateViewAttributes getOnBoardingSignUpScreenAttributes(Resources res) {
        return new CustomDuplicateViewAttributes(R.drawable.settings_circle,
                res.getString(R.string.on_boarding_sign_up_title),
                res.getString(R.string.on_boarding_sign_up_description),
                res.getString(R.string.cloud_login_button_label_sign_up),
                res.getString(R.string.not_now_btn_text), false);
    }

    /**
     * Last step: a single button to the library, with the action text hidden because it is null.
     */
    public static CustomDuplicateViewAttributes getLastStepAttributes(Resources res) {
        return new CustomDuplicateViewAttributes(R.drawable.settings_circle,
                res.getString(R.string.on_boarding_last_step_title),
                res.getString(R.string.on_boarding_last_step_description),
                res.getString(R.string.last_step_button_go_to_library), null, false);
    }
}
