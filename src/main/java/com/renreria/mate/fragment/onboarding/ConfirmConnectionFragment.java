/*
 * Onboarding step that inflates a ConfirmConnectionView as its root view and hands it the
 * onboarding controller for click handling. The controller may be set before or after the view
 * exists, so both paths pass it on.
 */
package com.renreria.mate.fragment.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.OnBoardingController;
import com.renreria.mate.view.onboarding.ConfirmConnectionView;

public class ConfirmConnectionFragment extends OnBoardingFragment {

	private ConfirmConnectionView view;

	public static ConfirmConnectionFragment newInstance() {
		ConfirmConnectionFragment fragment = new ConfirmConnectionFragment();
		return fragment;
	}

	@Override
	public void setOnBoardingController(OnBoardingController onBoardingController) {
		super.setOnBoardingController(onBoardingController);
		// Before onCreateView runs, the view is still null, and onCreateView binds the controller
		// instead.
		if (view != null) {
			view.delegateClickHandling(onBoardingController);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = (ConfirmConnectionView) inflater.inflate(R.layout.fragment_on_boarding_confirm_connection,
				container, false);
		view.delegateClickHandling(onBoardingController);

		return view;
	}
}
