/*
 * Pairing step of onboarding. It inflates a layout, locates the OnBoardingDiscoveryPairingView
 * with id discovery_pairing and routes its clicks to the onboarding controller. The returned view
 * is the layout root, not the pairing view, and the controller is rebound whenever it changes
 * after creation.
 */
package com.renreria.mate.fragment.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.OnBoardingController;
import com.renreria.mate.view.onboarding.OnBoardingDiscoveryPairingView;

public class FragmentTwoDiscoveryPairing extends OnBoardingFragment {

    private OnBoardingDiscoveryPairingView discoveryPairingView;

	@Override
	public void setOnBoardingController(OnBoardingController onBoardingController) {
		super.setOnBoardingController(onBoardingController);
		// The view is null until onCreateView runs, and onCreateView binds the held controller
		// itself.
		if (discoveryPairingView != null) {
			discoveryPairingView.delegateClickHandling(onBoardingController);
		}

	}

    public static FragmentTwoDiscoveryPairing newInstance() {
        FragmentTwoDiscoveryPairing fragmentTwoDiscoveryPairing = new FragmentTwoDiscoveryPairing();
        return fragmentTwoDiscoveryPairing;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_on_boarding_discovery_pairing, container, false);
        discoveryPairingView = (OnBoardingDiscoveryPairingView) view.findViewById(R.id.discovery_pairing);
		discoveryPairingView.delegateClickHandling(onBoardingController);
		return view;
    }
}
