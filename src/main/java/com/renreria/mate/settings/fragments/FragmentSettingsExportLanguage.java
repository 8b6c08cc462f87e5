/*
 * Export language page that inflates the language list view and hands it to an
 * HWRLanguageController, which loads languages on onStart and reports back through the Listener
 * methods here. initSettings, called from onCreateView or from setSettingsController once the view
 * exists, shows the controller's done button and sets the header; onDestroyView hides the button
 * again. A chosen language is stored on the SettingsController, and onLanguageSelected also sets
 * it as the activity's OK result under "selectedLanguage".
 */
package com.renreria.mate.settings.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.controller.HWRLanguageController;
import com.renreria.mate.settings.R;
import com.renreria.mate.settings.SettingsController;
import com.renreria.mate.settings.view.SettingsInkspaceHWRLanguageView;

public class FragmentSettingsExportLanguage extends SettingsFragment implements HWRLanguageController.Listener {

    /**
     * Activity result for a failed connection, distinct from RESULT_OK (-1) and RESULT_CANCELED
     * (0).
     */
    private static final int RESULT_NO_INTERNET = 2;

    public static final String TAG = "fragment_SettingsExportLanguage";

    private HWRLanguageController languageController;

    private SettingsInkspaceHWRLanguageView languageView;

    @Override
    public void setSettingsController(SettingsController settingsController) {
        super.setSettingsController(settingsController);
        if (languageView != null) {
            initSettings();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        languageView = (SettingsInkspaceHWRLanguageView) inflater.inflate(R.layout.fragment_settings_hwr_language, container, false);
        initSettings();
        return languageView;
    }

    @Override
    public void initSettings() {
        languageView.setOnClickListener(settingsController != null ? settingsController.getClickListener() : null);

        if (settingsController != null) {
            settingsController.setDoneVisibility(View.VISIBLE);
            settingsController.setCurrentView(languageView);
            settingsController.setSettingsPageHeader(getString(R.string.settings_item_export_language_header));
        }

        // The language controller lives as long as this fragment; when only the view is recreated,
        // the existing one is set up again with the arguments and pointed at the new view.
        if(languageController == null) {
            languageController = new HWRLanguageController(this, languageView);
            languageController.setup(getArguments());
        } else {
            languageController.setup(getArguments());
            languageController.setLanguageListView(languageView);
        }
    }

    @Override
    public void onDestroyView() {
        if (settingsController != null) {
            // Undoes the done button shown in initSettings, before the view goes away.
            settingsController.setDoneVisibility(View.GONE);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the page starts; languageController exists by then because onCreateView,
        // which precedes onStart, creates it.
        languageController.requestLanguage();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onLanguageSelected(String languageKey) {
        Intent intent = new Intent();
        intent.putExtra("selectedLanguage", languageKey);
        requireActivity().setResult(Activity.RESULT_OK, intent);
        settingsController.setSelectedExportLanguage(languageKey);
    }

    @Override
    public void onConnectionError() {
        requireActivity().setResult(RESULT_NO_INTERNET);
        // Goes back through SettingsActivity.onBackPressed, which closes settings when this is the
        // only page, for example when opened with the "settings_export_language" section.
        requireActivity().onBackPressed();
    }

    @Override
    public void onExportLanguageSelected(String languageKey) {
        settingsController.setSelectedExportLanguage(languageKey);
    }
}
