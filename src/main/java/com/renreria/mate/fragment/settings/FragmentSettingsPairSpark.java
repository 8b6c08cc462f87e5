/*
 * Settings-screen pairing step: inflates the discovery pairing layout and routes its clicks to the
 * pairing controller. The controller can arrive before or after the view exists, so both
 * setPairNewSparkController and onCreateView hand it to the view, and either call order ends with
 * the view wired.
 */
package com.renreria.mate.fragment.settings;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.PairNewSparkController;
import com.renreria.mate.view.settings.SettingsDiscoveryPairingView;

public class FragmentSettingsPairSpark extends FragmentPairNewSpark {

	private SettingsDiscoveryPairingView settingsDiscoveryPairingView;

	public static FragmentSettingsPairSpark newInstance(){
        FragmentSettingsPairSpark fragmentSettingsPairSpark = new FragmentSettingsPairSpark();
		return fragmentSettingsPairSpark;
	}
	
	@Override
	public void setPairNewSparkController(PairNewSparkController pairNewSparkController) {
		super.setPairNewSparkController(pairNewSparkController);
		// The view is null before onCreateView runs; onCreateView then passes the inherited
		// controller field itself.
		if (settingsDiscoveryPairingView!=null){
			settingsDiscoveryPairingView.delegateClickHandling(pairNewSparkController);
		}
	}	
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The cast requires the layout's root element to be a SettingsDiscoveryPairingView.
		settingsDiscoveryPairingView = (SettingsDiscoveryPairingView) inflater.inflate(R.layout.fragment_settings_discovery_pairing, container, false);
		settingsDiscoveryPairingView.delegateClickHandling(pairNewSparkController);
		return settingsDiscoveryPairingView;
	}


}
