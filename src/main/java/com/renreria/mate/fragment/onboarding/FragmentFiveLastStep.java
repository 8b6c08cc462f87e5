/*
 * Final onboarding step whose layout root is an OnBoardingLastStepView. The fragment keeps that
 * view so a controller assigned later can still be bound to it, and onCreateView binds whatever
 * controller is already held.
 */
package com.renreria.mate.fragment.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.OnBoardingController;
import com.renreria.mate.view.onboarding.OnBoardingLastStepView;

public class FragmentFiveLastStep extends OnBoardingFragment {

	private OnBoardingLastStepView lastStepView;

	public static FragmentFiveLastStep newInstance() {
		FragmentFiveLastStep fragmentFiveLastStep = new FragmentFiveLastStep();
		return fragmentFiveLastStep;
	}

	@Override
	public void setOnBoardingController(OnBoardingController onBoardingController) {
		super.setOnBoardingController(onBoardingController);
		if (lastStepView != null) {
			lastStepView.delegateClickHandling(onBoardingController);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's root element must itself be an OnBoardingLastStepView, since the inflated
		// root is cast and returned directly.
		lastStepView = (OnBoardingLastStepView) inflater.inflate(R.layout.fragment_on_boarding_last_step, container, false);
		lastStepView.delegateClickHandling(onBoardingController);
		return lastStepView;
	}
}
