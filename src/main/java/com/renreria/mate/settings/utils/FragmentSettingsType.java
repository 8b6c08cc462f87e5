/*
 * Maps each settings page to the Fragment class to create and the tag it is registered under.
 * SettingsControllerListener.startFragment receives one of these values, and the class and tag are
 * read through the getters.
 */
package com.renreria.mate.settings.utils;

import androidx.fragment.app.Fragment;

import com.renreria.mate.fragment.settings.FragmentGoogleAnalytics;
import com.renreria.mate.fragment.settings.FragmentSettingsAbout;
import com.renreria.mate.fragment.settings.FragmentSettingsCommon;
import com.renreria.mate.onboarding.eula.EulaFragment;
import com.renreria.mate.settings.fragments.FragmentSettingOrientation;
import com.renreria.mate.settings.fragments.FragmentSettingsDiscovery;
import com.renreria.mate.settings.fragments.FragmentSettingsExportLanguage;
import com.renreria.mate.settings.fragments.FragmentSettingsInkspace;

/**
 * The settings pages: the page class and the tag it is shown and kept on the back stack under.
 */
public enum FragmentSettingsType {
    ABOUT(FragmentSettingsAbout.class, FragmentSettingsAbout.TAG),
    GOOGLE_ANALYTICS(FragmentGoogleAnalytics.class, FragmentGoogleAnalytics.TAG),
    /**
     * Privacy policy and terms of use share one class, so only their different tags keep the two
     * pages apart.
     */
    PRIVACY_POLICY(EulaFragment.class, "fragment_PrivacyPolicy"),
    TERMS_OF_USE(EulaFragment.class, "fragment_TermsOfUse"),
    DEVICE_ORIENTATION(FragmentSettingOrientation.class, FragmentSettingOrientation.TAG),
    DEVICE(FragmentSettingsDiscovery.class, FragmentSettingsDiscovery.TAG),
    INKSPACE(FragmentSettingsInkspace.class, FragmentSettingsInkspace.TAG),
    /**
     * Other apps and accessories also share FragmentSettingsCommon and differ only by its two
     * tags.
     */
    OTHER_APPS(FragmentSettingsCommon.class, FragmentSettingsCommon.TAG_OTHER_APPS),
    ACCESSORIES(FragmentSettingsCommon.class, FragmentSettingsCommon.TAG_ACCESSORIES),
    EXPORT_LANGUAGE(FragmentSettingsExportLanguage.class, FragmentSettingsExportLanguage.TAG);

    private final Class<? extends Fragment> clazz;
    private final String tag;

    FragmentSettingsType(Class<? extends Fragment> clazz, String tag) {
        this.clazz = clazz;
        this.tag = tag;
    }

    public Class<? extends Fragment> getClazz() {
        return clazz;
    }

    public String getTag() {
        return tag;
    }
}
