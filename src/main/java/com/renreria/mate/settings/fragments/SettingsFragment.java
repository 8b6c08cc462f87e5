/*
 * Base fragment that stores a SettingsController for subclasses to read through the protected
 * field.
 */
package com.renreria.mate.settings.fragments;

import androidx.fragment.app.Fragment;

import com.renreria.mate.settings.SettingsController;

public class SettingsFragment extends Fragment {

	protected SettingsController settingsController;
	
	public void setSettingsController(SettingsController settingsController) {
		this.settingsController = settingsController;
	}	

	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void initSettings() {
	}
	
}
