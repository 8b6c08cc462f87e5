/*
 * Shows the discovery settings screen and ties it to the SettingsController. initSettings binds
 * click handling and the background-sync listener and registers the view as current. It runs on
 * view creation and again when a controller arrives later. onResume registers the view again and
 * enables the controller-dependent features on each resume.
 */
package com.renreria.mate.fragment.settings;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.SettingsController;
import com.renreria.mate.view.settings.SettingsDiscoveryView;

public class FragmentSettingsDiscovery extends SettingsFragment {

	public static final String TAG = "fragments_SettingsDiscovery";
	
	private SettingsDiscoveryView settingsDiscoveryView;

	public static FragmentSettingsDiscovery newInstance() {
		FragmentSettingsDiscovery fragmentSettingsDiscovery = new FragmentSettingsDiscovery();
		return fragmentSettingsDiscovery;
	}

	public void setSettingsController(SettingsController settingsController) {
		super.setSettingsController(settingsController);
		
		if (settingsDiscoveryView != null) {
			initSettings();
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		settingsDiscoveryView = (SettingsDiscoveryView) inflater.inflate(R.layout.fragmet_settings_discovery, container, false);
		initSettings();
		return settingsDiscoveryView;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if (settingsController != null) {
			settingsDiscoveryView.enableColumbiaFeatures(settingsController);
			// Repeated on every resume, so the controller's current view is this one each time the
			// screen resumes, not only at creation.
			settingsController.setCurrentView(settingsDiscoveryView);
		}		
	}	
	
	@Override
	public void initSettings() {
		settingsDiscoveryView.delegateClickHandling(settingsController != null ? settingsController.getClickListener() : null);	
		// Unlike the click listener, this is set even when settingsController is null, so the view
		// then gets null as its listener.
		settingsDiscoveryView.setBackgroundSyncCheckListener(settingsController);
		
		if (settingsController != null) {
			settingsController.setCurrentView(settingsDiscoveryView);
		}		
	}
}
