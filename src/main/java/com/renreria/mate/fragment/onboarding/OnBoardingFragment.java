package com.renreria.mate.fragment.onboarding;

import androidx.fragment.app.Fragment;

import com.renreria.mate.controller.OnBoardingController;

/**
 * Base of the onboarding pager's pages. It holds the OnBoardingController that the pager adapter
 * passes in; subclasses hand it on to their views.
 */
public class OnBoardingFragment extends Fragment {

    protected OnBoardingController onBoardingController;

    public void setOnBoardingController(OnBoardingController onBoardingController) {
        this.onBoardingController = onBoardingController;
    }
}
