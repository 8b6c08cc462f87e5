/*
 * Settings-screen step that inflates the turn-on layout and routes its clicks to the pairing
 * controller. The controller is passed to the view both in onCreateView and in
 * setPairNewSparkController once the view exists, so either call order ends with the view wired.
 */
package com.renreria.mate.fragment.settings;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.PairNewSparkController;
import com.renreria.mate.view.settings.SettingsTurnOnSparkView;

public class FragmentSettingsTurnOnSpark extends FragmentPairNewSpark {

	private SettingsTurnOnSparkView settingsTurnOnSparkView;
	
	public static FragmentSettingsTurnOnSpark newInstance(){
		FragmentSettingsTurnOnSpark fragment = new FragmentSettingsTurnOnSpark();
		return fragment;
	}

	public void setPairNewSparkController(PairNewSparkController pairNewSparkController) {
		super.setPairNewSparkController(pairNewSparkController);
		// The view is null before onCreateView; that method then passes the inherited controller
		// field.
		if (settingsTurnOnSparkView != null) {
			settingsTurnOnSparkView.delegateClickHandling(pairNewSparkController);
		}
	}	
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		settingsTurnOnSparkView = (SettingsTurnOnSparkView) inflater.inflate(R.layout.fragment_settings_turn_on_spark, container, false);
		settingsTurnOnSparkView.delegateClickHandling(pairNewSparkController);
		return settingsTurnOnSparkView;
	}
}
