/*
 * Onboarding step for connecting a device. It inflates a layout, looks up the
 * OnBoardingConnectDeviceView inside it by id and returns the layout root. The controller is bound
 * to that child view by whichever runs second: controller injection or view creation.
 */
package com.renreria.mate.fragment.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.OnBoardingController;
import com.renreria.mate.view.onboarding.OnBoardingConnectDeviceView;

public class FragmentConnectDevice extends OnBoardingFragment {

	OnBoardingConnectDeviceView connectDeviceView;

	@Override
	public void setOnBoardingController(OnBoardingController onBoardingController) {
		super.setOnBoardingController(onBoardingController);
		if (connectDeviceView != null) {
			connectDeviceView.delegateClickHandling(onBoardingController);
		}
	}

	public static FragmentConnectDevice newInstance() {
		return new FragmentConnectDevice();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_on_boarding_connect_with_inkspace, container, false);
		// The cast assumes the layout holds this id as that view type, and fails here otherwise.
		connectDeviceView = (OnBoardingConnectDeviceView) view.findViewById(R.id.on_boarding_fr_connect_with_inkspace);
		connectDeviceView.delegateClickHandling(onBoardingController);
		return view;
	}

}
