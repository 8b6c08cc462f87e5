/*
 * Shows the About settings screen and connects it to a SettingsController. The controller and the
 * view can arrive in either order. So initSettings runs from onCreateView, and again from
 * setSettingsController once the view exists, passing a null click listener until a controller is
 * present.
 */
package com.renreria.mate.fragment.settings;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.settings.SettingsController;
import com.renreria.mate.settings.fragments.SettingsFragment;
import com.renreria.mate.settings.view.SettingsAboutView;

public class FragmentSettingsAbout extends SettingsFragment {

	public static final String TAG = "fragment_SettingsAbout";
	
	private SettingsAboutView settingsAboutView;

	public static FragmentSettingsAbout newInstance() {
		FragmentSettingsAbout fragmentSettingsAbout = new FragmentSettingsAbout();
		return fragmentSettingsAbout;
	}

	public void setSettingsController(SettingsController settingsController) {
		super.setSettingsController(settingsController);
		
		if (settingsAboutView != null) {
			initSettings();
		}	
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		settingsAboutView = (SettingsAboutView) inflater.inflate(R.layout.fragment_settings_about, container, false);
		initSettings();
		return settingsAboutView;
	}
	
	@Override
	public void initSettings() {
		// With no controller the view receives null, leaving its clicks unhandled until
		// setSettingsController calls this again.
		settingsAboutView.delegateClickHandling(settingsController != null ? settingsController.getClickListener() : null);
		if (settingsController != null) {
			// Registers this view as the controller's current view.
			settingsController.setCurrentView(settingsAboutView);
		}
	}
}
