/*
 * Orientation step of onboarding. Once the view and the controller both exist, bindController
 * registers a callback on the controller; the callback stores the chosen orientation in
 * selectedOrientation and sets a pairing flag in app preferences. onResume reads that flag into
 * orientationIsSelected. invalidate then either pushes selectedOrientation to the controller and
 * the view and enables the next button, or clears the view's selection. selectedOrientation
 * survives recreation through the saved-state bundle, while the flag lives in preferences until
 * onDestroy.
 */
package com.renreria.mate.fragment.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.OnBoardingController;
import com.renreria.mate.listener.OnOrientationSelected;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.view.onboarding.OnBoardingDiscoveryOrientationView;

public class FragmentFourDiscoveryOrientation extends OnBoardingFragment {

	private OnBoardingDiscoveryOrientationView discoveryOrientationView;

	private int selectedOrientation;
	private boolean orientationIsSelected = false;

	public static FragmentFourDiscoveryOrientation newInstance() {
		FragmentFourDiscoveryOrientation fragmentFourDiscoveryOrientation = new FragmentFourDiscoveryOrientation();
		return fragmentFourDiscoveryOrientation;
	}

	@Override
	public void setOnBoardingController(OnBoardingController onBoardingController) {
		super.setOnBoardingController(onBoardingController);
		if (discoveryOrientationView != null) {
			bindController();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this key back when the fragment is recreated.
		outState.putInt("selected_orientation", selectedOrientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A missing key yields orientation 0, and the flag comes from preferences rather than
			// from the bundle.
			selectedOrientation = savedInstanceState.getInt("selected_orientation", 0);
			orientationIsSelected = Preferences.getAppPreferences(getContext()).isOrientationSelectedOnPairing();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		orientationIsSelected = Preferences.getAppPreferences(getContext()).isOrientationSelectedOnPairing();
		invalidate();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the stored flag so a later instance starts with nothing selected, unless this
		// instance is being recreated for a configuration change.
		if (getActivity() == null || !getActivity().isChangingConfigurations()) {
			Preferences.getAppPreferences(getContext()).setIsOrientationSelectedOnPairing(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		discoveryOrientationView = (OnBoardingDiscoveryOrientationView) inflater.inflate(R.layout.fragment_on_boarding_discovery_orientation, container, false);

		bindController();

		return discoveryOrientationView;
	}

	private void bindController() {
		discoveryOrientationView.delegateClickHandling(onBoardingController);
		if (onBoardingController != null) {
			setControllerListener();
		}
	}

	private void setControllerListener() {
		onBoardingController.setOnOrientationSelectedListener(new OnOrientationSelected() {
			@Override
			public void onOrientationSelected(int orientation) {
				// Only the field and the preference change here; the screen shows the choice the
				// next time invalidate runs, for example in onResume.
				selectedOrientation = orientation;
				Preferences.getAppPreferences(getContext()).setIsOrientationSelectedOnPairing(true);
			}
		});
		// Runs with whatever flag is current, so a restored selection shows as soon as the
		// controller is bound.
		invalidate();
	}

	private void invalidate() {
		// Both must be present, so this does nothing before the view is inflated or the controller
		// is set.
		if (onBoardingController != null && discoveryOrientationView != null) {
			if (orientationIsSelected) {
				onBoardingController.setDeviceOrientation(selectedOrientation);
				discoveryOrientationView.setOrientationPosition(selectedOrientation);
				discoveryOrientationView.setNextButtonEnabled();
			} else {
				discoveryOrientationView.deselectViews();
			}
		}
	}
}
