/*
 * Sign-up step of onboarding. It inflates a layout, finds the OnBoardingSignUpView inside it by id
 * and routes its clicks to the onboarding controller, returning the full layout as the fragment
 * view.
 */
package com.renreria.mate.fragment.onboarding;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.OnBoardingController;
import com.renreria.mate.view.onboarding.OnBoardingSignUpView;

public class FragmentSignUpScreen extends OnBoardingFragment {

	OnBoardingSignUpView signUpView;

	@Override
	public void setOnBoardingController(OnBoardingController onBoardingController) {
		super.setOnBoardingController(onBoardingController);
		if (signUpView != null) {
			signUpView.delegateClickHandling(onBoardingController);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_signup_screen, container, false);
		// Binding happens here with whatever controller is held, and setOnBoardingController
		// rebinds a controller that is set afterwards.
		signUpView = (OnBoardingSignUpView) view.findViewById(R.id.on_boarding_fr_sign_up);
		signUpView.delegateClickHandling(onBoardingController);

		return view;
	}

	public static FragmentSignUpScreen newInstance() {
		return new FragmentSignUpScreen();
	}

}
