/*
 * Supplies nine onboarding screens to a pager in fixed order. Each fragment gets the shared
 * controller both when it is first created and when the FragmentManager restores it. A map from
 * position to attached fragment lets callers reach a live page: entries are added in
 * instantiateItem and removed in destroyItem. The progress count leaves out two of the nine steps.
 */
package com.renreria.mate.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.renreria.mate.controller.OnBoardingController;
import com.renreria.mate.fragment.onboarding.ConfirmConnectionFragment;
import com.renreria.mate.fragment.onboarding.FragmentConnectDevice;
import com.renreria.mate.fragment.onboarding.FragmentFiveLastStep;
import com.renreria.mate.fragment.onboarding.FragmentFourDiscoveryOrientation;
import com.renreria.mate.fragment.onboarding.FragmentOneTurnOnSpark;
import com.renreria.mate.fragment.onboarding.FragmentSignUpScreen;
import com.renreria.mate.fragment.onboarding.FragmentTermsOfUse;
import com.renreria.mate.fragment.onboarding.FragmentThreeDiscoveryNaming;
import com.renreria.mate.fragment.onboarding.FragmentTwoDiscoveryPairing;
import com.renreria.mate.fragment.onboarding.OnBoardingFragment;

import java.util.HashMap;
import java.util.Map;

public class OnBoardingPagerAdapter extends FragmentPagerAdapter {


    private OnBoardingController onBoardingController;

    private static int STEPS_TOTAL = 9;

    /**
     * Computed once at class load: 9 - 2 = 7.
     */
    private static int STEPS_PROGRESS = STEPS_TOTAL - 2;

    private Map<Integer,OnBoardingFragment> pageMap = new HashMap<>();

    /**
     * This constructor leaves the controller null, so every page receives a null controller.
     */
    public OnBoardingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public OnBoardingPagerAdapter(FragmentManager fm, OnBoardingController onBoardingController) {
        super(fm);
        this.onBoardingController = onBoardingController;
    }

    public int getProgressStepCount () {
        return STEPS_PROGRESS;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return a fragment restored from the FragmentManager without calling getItem,
        // so the controller must be set again here. The cast requires every page to be an
        // OnBoardingFragment.
        OnBoardingFragment f = (OnBoardingFragment) super.instantiateItem(container, position);
        ((OnBoardingFragment)f).setOnBoardingController(onBoardingController);
        // Any earlier fragment stored for this position is replaced.
        pageMap.put(position, f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // After this, getFragment returns null for the position until it is instantiated again.
        pageMap.remove(position);
    }

    /**
     * Returns null for a page that has not been instantiated or has been destroyed.
     */
    public OnBoardingFragment getFragment (int key) {
        return pageMap.get(key);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    @Override
    public Fragment getItem(int position) {
        OnBoardingFragment fragment;

        // The case order fixes the page order. Positions outside 0 to 8 return null without
        // setting a controller.
        switch (position) {
            case 0:
                fragment = FragmentTermsOfUse.newInstance();
                break;
            case 1:
                fragment = FragmentConnectDevice.newInstance();
                break;
            case 2:
                fragment = FragmentOneTurnOnSpark.newInstance();
                break;
            case 3:
                fragment = FragmentTwoDiscoveryPairing.newInstance();
                break;
            case 4:
                fragment = ConfirmConnectionFragment.newInstance();
                break;
            case 5:
                fragment = FragmentThreeDiscoveryNaming.newInstance();
                break;
            case 6:
                fragment = FragmentFourDiscoveryOrientation.newInstance();
                break;
            case 7:
                fragment = FragmentSignUpScreen.newInstance();
                break;
            case 8:
                fragment = FragmentFiveLastStep.newInstance();
                break;
            default:
                return null;
        }

        fragment.setOnBoardingController(onBoardingController);
        return fragment;
    }

    @Override
    public int getCount() {
        // This must equal the number of cases in getItem, or the pager would request a position
        // that yields null.
        return STEPS_TOTAL;
    }
}
