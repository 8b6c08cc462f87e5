/*
 * Device settings page that inflates SettingsDiscoveryView and connects it to the
 * SettingsController in initSettings. initSettings runs from onCreateView and again from
 * setSettingsController once the view exists, so the page is wired whichever of the two comes
 * first. onResume makes the view the controller's current view again, enables extra features and,
 * when no device is paired, triggers the controller's device settings request.
 */
package com.renreria.mate.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.settings.R;
import com.renreria.mate.settings.SettingsController;
import com.renreria.mate.settings.view.SettingsDiscoveryView;

public class FragmentSettingsDiscovery extends SettingsFragment {

    public static final String TAG = "fragments_SettingsDiscovery";

    private SettingsDiscoveryView settingsDiscoveryView;

    @Override
    public void setSettingsController(SettingsController settingsController) {
        super.setSettingsController(settingsController);
        // Before onCreateView there is no view to wire; onCreateView calls initSettings itself.
        if (settingsDiscoveryView != null) {
            initSettings();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsDiscoveryView = (SettingsDiscoveryView) inflater.inflate(R.layout.fragment_settings_discovery, container, false);
        initSettings();
        return settingsDiscoveryView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (settingsController != null) {
            // Checked on every resume, so coming back to this page still without a paired device
            // makes the request again.
            if (!Preferences.getDevicePreferences(settingsDiscoveryView.getContext()).hasPairedDevice()) {
                settingsController.handleDeviceSettingsRequest(true);
            }
            settingsDiscoveryView.enableColumbiaFeatures(settingsController.getClickListener());
            settingsController.setCurrentView(settingsDiscoveryView);
        }
    }

    @Override
    public void initSettings() {
        // A null controller leaves the view without a click listener, while the sync listener is
        // passed as is, null included.
        settingsDiscoveryView.delegateClickHandling(settingsController != null ? settingsController.getClickListener() : null);
        settingsDiscoveryView.setBackgroundSyncCheckListener(settingsController);

        if (settingsController != null) {
            settingsController.setCurrentView(settingsDiscoveryView);
            settingsController.fillDeviceInfoSettings(settingsDiscoveryView);
            settingsController.setSettingsPageHeader(getString(R.string.settings_header_device_settings));

            // Observed with the view's lifecycle owner, so updates stop when this page's view is
            // destroyed; non-null colors go to the live mode header and null values are skipped.
            settingsController.getConnectionPreconditionsColor().observe(getViewLifecycleOwner(), stateList -> {
                if (stateList != null) {
                    TextView textView = settingsDiscoveryView.findViewById(R.id.txt_live_mode_header);
                    textView.setTextColor(stateList);
                }
            });
        }
    }
}
