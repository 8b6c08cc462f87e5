/*
 * Shows the top-level settings screen and connects it to the SettingsController. initSettings
 * binds the controller's click listener, or null when there is none, and makes this view the
 * controller's current view. It runs from onCreateView, and again from setSettingsController once
 * the view exists, so the order of the two calls does not matter.
 */
package com.renreria.mate.fragment.settings;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.SettingsController;
import com.renreria.mate.view.settings.SettingsMainView;

public class FragmentSettingsMain extends SettingsFragment {

	public static final String TAG = "fragment_SettingsMain";

	private SettingsMainView settingsMainView;

	public static FragmentSettingsMain newInstance() {
		FragmentSettingsMain fragmentSettingsMain = new FragmentSettingsMain();
		return fragmentSettingsMain;
	}

	public void setSettingsController(SettingsController settingsController) {
		super.setSettingsController(settingsController);
		
		if (settingsMainView != null) {
			initSettings();
		}	
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		settingsMainView = (SettingsMainView) inflater.inflate(R.layout.fragment_settings_main, container, false);
		initSettings();
		return settingsMainView;
	}
	
	@Override
	public void initSettings() {
		// A null listener leaves clicks unhandled until a controller is set and this runs again.
		settingsMainView.delegateClickHandling(settingsController != null ? settingsController.getClickListener() : null);	
		if (settingsController != null) {
			settingsController.setCurrentView(settingsMainView);
		}
	}
}
