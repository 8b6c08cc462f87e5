/*
 * Pairing step that shows the confirm-connection layout and routes its clicks to the
 * PairNewSparkController. The controller is bound in onCreateView, and again in
 * setPairNewSparkController once the view exists. So either order of the two calls ends with the
 * view bound.
 */
package com.renreria.mate.fragment.settings;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.PairNewSparkController;
import com.renreria.mate.view.settings.SettingsDiscoveryConfirmConnectionView;

/**
 * Discovery pairing screen
 */
public class FragmentSettingsConfirmConnection extends FragmentPairNewSpark {
	
	private SettingsDiscoveryConfirmConnectionView settingsDiscoveryPairingView;

	public static FragmentSettingsConfirmConnection newInstance() {
		return new FragmentSettingsConfirmConnection();
	}

	public void setPairNewSparkController(PairNewSparkController pairNewSparkController) {
		super.setPairNewSparkController(pairNewSparkController);
		if (settingsDiscoveryPairingView != null) {
			settingsDiscoveryPairingView.delegateClickHandling(pairNewSparkController);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		settingsDiscoveryPairingView = (SettingsDiscoveryConfirmConnectionView) inflater.inflate(R.layout.fragment_settings_confirm_connection, container, false);
		// If no controller is set yet this passes null, and a later setPairNewSparkController call
		// supplies it.
		settingsDiscoveryPairingView.delegateClickHandling(pairNewSparkController);
		return settingsDiscoveryPairingView;
	}
}
