/*
 * Onboarding fragment that inflates the welcome view, hands its clicks to the onboarding
 * controller, and reports a screen-tracking event. The controller can arrive before or after the
 * view exists, so both the setter and onCreateView bind it to the view.
 */
package com.renreria.mate.fragment.onboarding;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.analytics.AnalyticsUtils;
import com.renreria.mate.analytics.GAScreens;
import com.renreria.mate.controller.OnBoardingController;
import com.renreria.mate.view.onboarding.OnBoardingWelcomeView;

public class FragmentWelcomeScreen extends OnBoardingFragment {

    OnBoardingWelcomeView view;

    @Override
    public void setOnBoardingController(OnBoardingController onBoardingController) {
        // Rebinds an existing view; if the view is not inflated yet, onCreateView binds the stored
        // controller later.
        super.setOnBoardingController(onBoardingController);
        if (view != null) {
            view.delegateClickHandling(onBoardingController);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = (OnBoardingWelcomeView) inflater.inflate(R.layout.fragment_welcome_screen, container, false);
        // Uses whatever controller is stored now, which may still be null if the setter has not
        // been called.
        view.delegateClickHandling(onBoardingController);
        // savedInstanceState is non-null when the fragment is recreated, so the screen event is
        // sent only on first creation.
        if (savedInstanceState == null) {
            AnalyticsUtils.getInstance(getActivity().getApplicationContext()).sendEventTrackScreen(GAScreens.makeFTEWelcomeScreen());
        }
        return view;
    }

    public static FragmentWelcomeScreen newInstance() {
        FragmentWelcomeScreen fragment = new FragmentWelcomeScreen();
        return fragment;
    }
}
