/*
 * First onboarding step. It shows an OnBoardingTurnOnSparkView as its whole layout and binds the
 * onboarding controller to it for clicks, both when the view is created and whenever the
 * controller is replaced later.
 */
package com.renreria.mate.fragment.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.OnBoardingController;
import com.renreria.mate.view.onboarding.OnBoardingTurnOnSparkView;

public class FragmentOneTurnOnSpark extends OnBoardingFragment {

	private OnBoardingTurnOnSparkView turnOnSparkView;

	public static FragmentOneTurnOnSpark newInstance() {
		FragmentOneTurnOnSpark fragmentOneTurnOnSpark = new FragmentOneTurnOnSpark();
		return fragmentOneTurnOnSpark;
	}

	@Override
	public void setOnBoardingController(OnBoardingController onBoardingController) {
		super.setOnBoardingController(onBoardingController);
		// Skipped while no view exists; onCreateView then binds the held controller instead, so
		// the order of these two calls does not matter.
		if (turnOnSparkView != null) {
			turnOnSparkView.delegateClickHandling(onBoardingController);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		turnOnSparkView = (OnBoardingTurnOnSparkView) inflater.inflate(R.layout.fragment_on_boarding_turn_on_spark, container, false);
		turnOnSparkView.delegateClickHandling(onBoardingController);
		return turnOnSparkView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
