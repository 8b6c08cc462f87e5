/*
 * Top settings page that inflates SettingsMainView and connects it to the SettingsController in
 * initSettings, which runs from onCreateView and again from setSettingsController once the view
 * exists. It colors the device discovery item from the controller's connection precondition color
 * and shows a different set of items depending on Utils.isMontblancVariant.
 */
package com.renreria.mate.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreria.mate.settings.R;
import com.renreria.mate.settings.SettingsController;
import com.renreria.mate.settings.view.SettingsMainView;
import com.renreria.mate.util.Utils;

public class FragmentSettingsMain extends SettingsFragment {

    public static final String TAG = "fragment_SettingsMain";

    private SettingsMainView settingsMainView;

    @Override
    public void setSettingsController(SettingsController settingsController) {
        super.setSettingsController(settingsController);
        // Before onCreateView the view is null; onCreateView calls initSettings itself.
        if (settingsMainView != null) {
            initSettings();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsMainView = (SettingsMainView) inflater.inflate(R.layout.fragment_settings_main, container, false);
        initSettings();
        return settingsMainView;
    }

    @Override
    public void initSettings() {
        // A null controller leaves the items without a click listener and skips all controller
        // wiring below.
        settingsMainView.delegateClickHandling(settingsController != null ? settingsController.getClickListener() : null);

        if (settingsController != null) {
            settingsController.setCurrentView(settingsMainView);
            settingsController.setSettingsPageHeader(getString(R.string.settings_header_settings));

            // Every observer here uses the view's lifecycle owner, so it stops with this page's
            // view; null values are ignored.
            settingsController.getConnectionPreconditionsColor().observe(getViewLifecycleOwner(), stateList -> {
                if (stateList != null) {
                    TextView textView = settingsMainView.findViewById(R.id.txt_settings_item_discovery);
                    textView.setTextColor(stateList);
                }
            });
            // In this variant the other apps item is hidden and the export language item stays,
            // colored from the controller, and each non-null export language value starts
            // downloadNewPackage.
            if (Utils.isMontblancVariant()) {
                settingsMainView.findViewById(R.id.txt_settings_item_other_apps).setVisibility(View.GONE);
                settingsController.getExportLanguageLiveData().observe(getViewLifecycleOwner(), exportLanguage -> {
                    if (exportLanguage != null) {
                        settingsController.downloadNewPackage();
                    }
                });
                settingsController.getExportLanguageColor().observe(getViewLifecycleOwner(), stateList -> {
                    if (stateList != null) {
                        TextView textView = settingsMainView.findViewById(R.id.txt_settings_export_language);
                        textView.setTextColor(stateList);
                    }
                });
            } else {
                // Otherwise the templates and export language items are hidden, and no export
                // language observers are added.
                settingsMainView.findViewById(R.id.txt_settings_item_templates).setVisibility(View.GONE);
                settingsMainView.findViewById(R.id.txt_settings_export_language).setVisibility(View.GONE);
            }
        }
    }
}
