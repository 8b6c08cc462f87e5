/*
 * Displays a switch for the stored Google Analytics preference and hands its changes to the
 * settings controller. setup sets the page header, loads the saved value into the switch and
 * attaches the controller as listener. It runs from onCreateView, and again whenever a controller
 * is set after the view exists.
 */
package com.renreria.mate.fragment.settings;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.settings.SettingsController;
import com.renreria.mate.settings.fragments.SettingsFragment;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.Preferences;

public class FragmentGoogleAnalytics extends SettingsFragment {

    public static final String TAG = "fragment_SettingsGoogleAnalytics";

    public static FragmentGoogleAnalytics newInstance() {
        return new FragmentGoogleAnalytics();
    }

    @Override
    public void setSettingsController(SettingsController settingsController) {
        super.setSettingsController(settingsController);

        // getView is null until onCreateView has returned, so a controller set earlier is picked
        // up by the setup call there instead.
        View view = getView();
        if (view != null) {
            setup(view);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_google_analytics, container, false);

        setup(view);

        return view;
    }

    private void setup(View view) {
        // settingsController is used here without a null check, so a controller must be set before
        // the view is created.
        settingsController.setSettingsPageHeader(getString(R.string.settings_google_analytics_header));

        SwitchCompat gaSwitch = (SwitchCompat) view.findViewById(R.id.settings_google_analytics_switch);
        AppPreferences appPreferences = Preferences.getAppPreferences(getContext());
        // The saved value is applied before the listener is attached, so restoring it does not
        // report a change to the controller.
        gaSwitch.setChecked(appPreferences.isGoogleAnalyticsEnabled());
        gaSwitch.setOnCheckedChangeListener(settingsController);
    }
}
