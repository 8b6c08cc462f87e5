package com.renreria.mate.fragment.settings;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.SettingsController;
import com.renreria.mate.view.settings.DeviceOrientationView;

public class FragmentSettingsDeviceOrientation extends SettingsFragment {

	public static final String TAG = "fragment_SettingsDeviceOrientation";

	private DeviceOrientationView deviceOrientationView;

	public static FragmentSettingsDeviceOrientation newInstance() {
		FragmentSettingsDeviceOrientation fragmentSettingsDeviceOrientation = new FragmentSettingsDeviceOrientation();
		return fragmentSettingsDeviceOrientation;
	}

	/**
	 * Rebind only once the view exists; before that, onCreateView does the binding.
	 */
	public void setSettingsController(SettingsController settingsController) {
		super.setSettingsController(settingsController);
		
		if (deviceOrientationView != null) {
			initSettings();
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		deviceOrientationView = (DeviceOrientationView) inflater.inflate(R.layout.fragment_settings_device_orientation, container, false);
		initSettings();
		return deviceOrientationView;
	}
	
	@Override
	public void initSettings() {
		// The view receives the controller even when it is null. It becomes the current view only
		// once a controller is set.
		deviceOrientationView.delegateClickHandling(settingsController);
		if (settingsController != null) {
			settingsController.setCurrentView(deviceOrientationView);
		}
	}
}
