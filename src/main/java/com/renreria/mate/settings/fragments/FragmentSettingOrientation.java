/*
 * Shows the device orientation settings screen and connects it to the SettingsController.
 * initSettings binds the controller's click listener, or null when no controller is set, and makes
 * this view current. onCreateView calls it, and setSettingsController calls it again when the view
 * already exists, covering either order of the two calls.
 */
package com.renreria.mate.settings.fragments;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.settings.SettingsController;
import com.renreria.mate.settings.view.DeviceOrientationView;

public class FragmentSettingOrientation extends SettingsFragment {

	public static final String TAG = "fragment_SettingsDeviceOrientation";

	private DeviceOrientationView deviceOrientationView;

	public static FragmentSettingOrientation newInstance() {
		FragmentSettingOrientation fragmentSettingsDeviceOrientation = new FragmentSettingOrientation();
		return fragmentSettingsDeviceOrientation;
	}

	public void setSettingsController(SettingsController settingsController) {
		super.setSettingsController(settingsController);
		
		if (deviceOrientationView != null) {
			initSettings();
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated root must be a DeviceOrientationView, or this cast throws a
		// ClassCastException.
		deviceOrientationView = (DeviceOrientationView) inflater.inflate(R.layout.fragment_settings_device_orientation, container, false);
		initSettings();
		return deviceOrientationView;
	}
	
	@Override
	public void initSettings() {
		deviceOrientationView.delegateClickHandling(settingsController != null ? settingsController.getClickListener() : null);
		if (settingsController != null) {
			settingsController.setCurrentView(deviceOrientationView);
		}
	}
}
