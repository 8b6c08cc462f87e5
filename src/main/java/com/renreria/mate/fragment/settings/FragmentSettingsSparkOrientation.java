/*
 * Settings-screen orientation step: inflates the discovery orientation layout, wires its clicks to
 * the pairing controller and records the orientation the controller reports. The chosen value and
 * a selected flag survive recreation through the saved-instance bundle. bindController runs from
 * onCreateView and again whenever a controller is set after the view exists.
 */
package com.renreria.mate.fragment.settings;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.PairNewSparkController;
import com.renreria.mate.listener.OnOrientationSelected;
import com.renreria.mate.view.settings.SettingsDiscoveryOrientationView;

public class FragmentSettingsSparkOrientation extends FragmentPairNewSpark {

	private SettingsDiscoveryOrientationView settingsDiscoveryOrientationView;
	/**
	 * Stays false until the controller reports a choice, so selectedOrientation is only replayed
	 * after a real selection.
	 */
	private boolean orientationIsSelected = false;
	private int selectedOrientation;

	public static FragmentSettingsSparkOrientation newInstance() {
		FragmentSettingsSparkOrientation fragmentFtuOrientation = new FragmentSettingsSparkOrientation();
		return fragmentFtuOrientation;
	}

	@Override
	public void setPairNewSparkController(PairNewSparkController pairNewSparkController) {
		super.setPairNewSparkController(pairNewSparkController);
		if (settingsDiscoveryOrientationView != null) {
			bindController();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreateView.
		outState.putBoolean("is_orientation_selected", orientationIsSelected);
		outState.putInt("selected_orientation", selectedOrientation);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		settingsDiscoveryOrientationView = (SettingsDiscoveryOrientationView) inflater.inflate(R.layout.fragment_settings_discovery_orientation, container, false);
		// Restored before bindController so that a choice made before recreation is pushed back to
		// the controller and the view.
		if (savedInstanceState != null) {
			selectedOrientation = savedInstanceState.getInt("selected_orientation", 0);
			orientationIsSelected = savedInstanceState.getBoolean("is_orientation_selected", false);
		}
		bindController();
		return settingsDiscoveryOrientationView;
	}

	private void bindController() {
		settingsDiscoveryOrientationView.delegateClickHandling(pairNewSparkController);
		if (pairNewSparkController != null) {
			setControllerListener();
		}
	}

	private void setControllerListener() {
		// The listener only records the value; applying it to the controller and the view happens
		// in the block below, on the next bind.
		pairNewSparkController.setOnOrientationSelectedListener(new OnOrientationSelected() {
			public void onOrientationSelected(int orientation) {
				selectedOrientation = orientation;
				orientationIsSelected = true;
			}
		});
		if (orientationIsSelected) {
			pairNewSparkController.setDeviceOrientation(selectedOrientation);
			settingsDiscoveryOrientationView.setOrientationPosition(selectedOrientation);
			settingsDiscoveryOrientationView.setNextButtonEnabled();
		}
	}


}
