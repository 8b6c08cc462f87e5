/*
 * Lets the user pick a handwriting-recognition language and returns the choice to the hosting
 * Activity as its result. An HWRLanguageController fills the view and calls back through
 * onLanguageSelected or onConnectionError. Each callback sets the Activity result and goes back.
 * The controller is subscribed to the app event bus while the fragment is started and unsubscribed
 * in onStop, and onStart also calls its requestLanguage.
 */
package com.renreria.mate.fragment.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.controller.HWRLanguageController;
import com.renreria.mate.controller.SettingsController;
import com.renreria.mate.view.settings.SettingsInkspaceHWRLanguageView;

import org.greenrobot.eventbus.EventBus;

public class FragmentSettingsExportLanguage extends SettingsFragment implements HWRLanguageController.Listener {

	public static final String TAG = "fragment_SettingsExportLanguage";
	public static final String EXTRA_KEY_DO_NOT_PERSIST_SELECTION = "persistLanguageSelection";
	public static final String EXTRA_KEY_SELECTED_LANGUAGE = "selectedLanguage";

	/**
	 * Result code for a connection failure. It differs from Activity.RESULT_OK (-1) and
	 * RESULT_CANCELED (0), so the caller can tell it apart.
	 */
	private static final int RESULT_NO_INTERNET = 2;

	private SettingsInkspaceHWRLanguageView languageView;
	private HWRLanguageController languageController;

	public static FragmentSettingsExportLanguage newInstance() {
		FragmentSettingsExportLanguage fragmentSettingsAbout = new FragmentSettingsExportLanguage();
		return fragmentSettingsAbout;
	}

	public void setSettingsController(SettingsController settingsController) {
		super.setSettingsController(settingsController);
		
		if (languageView != null) {
			initSettings();
		}	
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		languageView = (SettingsInkspaceHWRLanguageView) inflater.inflate(R.layout.fragment_settings_hwr_language, container, false);
		initSettings();
		return languageView;
	}
	
	@Override
	public void initSettings() {
		// Here settingsController itself is passed as the click listener, which is null when none
		// is set.
		languageView.setOnClickListener(settingsController);
		if (settingsController != null) {
			settingsController.setCurrentView(languageView);
		}

		// Reuse an existing controller and rebind it to the current view
		if (languageController == null) {
			languageController = new HWRLanguageController(this, languageView);
			languageController.setup(getArguments());
		} else {
			languageController.setup(getArguments());
			languageController.setLanguageListView(languageView);
		}
		registerController(EventBusProvider.getAppEventBus());
	}

	private void registerController(EventBus eventBus) {
		// The isRegistered check matters because EventBus rejects a second register of the same
		// subscriber, and this runs from both initSettings and onStart.
		if (languageController !=  null && !eventBus.isRegistered(languageController)) {
			eventBus.register(languageController);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		registerController(EventBusProvider.getAppEventBus());
		// onCreateView creates languageController before onStart runs, so it is non-null here.
		languageController.requestLanguage();
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterController(EventBusProvider.getAppEventBus());
	}

	@Override
	public void onLanguageSelected(String languageKey) {
		Intent data = new Intent();
		data.putExtra(EXTRA_KEY_SELECTED_LANGUAGE, languageKey);
		// The result is set before onBackPressed, so the Activity already holds it when going
		// back.
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().onBackPressed();
	}

	@Override
	public void onConnectionError() {
		getActivity().setResult(RESULT_NO_INTERNET);
		getActivity().onBackPressed();
	}

	private void unregisterController(EventBus eventBus) {
		if (languageController != null && eventBus.isRegistered(languageController)) {
			eventBus.unregister(languageController);
		}
	}
}
