/*
 * Naming step of onboarding. Its OnBoardingDiscoveryNamingView gets click, editor-action and
 * text-change handling from the onboarding controller, bound once both the view and a controller
 * exist.
 */
package com.renreria.mate.fragment.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.OnBoardingController;
import com.renreria.mate.view.onboarding.OnBoardingDiscoveryNamingView;

public class FragmentThreeDiscoveryNaming extends OnBoardingFragment {

	private OnBoardingDiscoveryNamingView discoveryNamingView;

	public static FragmentThreeDiscoveryNaming newInstance() {
		FragmentThreeDiscoveryNaming fragmentThreeDiscoveryNaming = new FragmentThreeDiscoveryNaming();
		return fragmentThreeDiscoveryNaming;
	}

	@Override
	public void setOnBoardingController(OnBoardingController onBoardingController) {
		super.setOnBoardingController(onBoardingController);
		if (discoveryNamingView != null) {
			bindController();
		}
	}

	/**
	 * Reads the text watcher from the controller, so every caller must hold a non-null controller.
	 */
	private void bindController() {
		discoveryNamingView.delegateClickHandling(onBoardingController);
		discoveryNamingView.delegateOnEditorListener(onBoardingController);
		discoveryNamingView.addTextWatcher(onBoardingController.getTextWatcher());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		discoveryNamingView = (OnBoardingDiscoveryNamingView) inflater.inflate(R.layout.fragment_on_boarding_discovery_naming, container, false);
		// Without a controller the view stays unbound until setOnBoardingController supplies one.
		if (onBoardingController != null) {
			bindController();
		}
		return discoveryNamingView;
	}
}
