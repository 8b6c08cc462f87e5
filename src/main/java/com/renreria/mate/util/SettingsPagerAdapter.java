/*
 * Supplies five pairing-settings screens to a pager in fixed order. The PairNewSparkController is
 * passed to each fragment on creation and again when instantiateItem returns a fragment the
 * FragmentManager restored.
 */
package com.renreria.mate.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.renreria.mate.controller.PairNewSparkController;
import com.renreria.mate.fragment.settings.FragmentPairNewSpark;
import com.renreria.mate.fragment.settings.FragmentSettingsConfirmConnection;
import com.renreria.mate.fragment.settings.FragmentSettingsNameSpark;
import com.renreria.mate.fragment.settings.FragmentSettingsPairSpark;
import com.renreria.mate.fragment.settings.FragmentSettingsSparkOrientation;
import com.renreria.mate.fragment.settings.FragmentSettingsTurnOnSpark;

public class SettingsPagerAdapter extends FragmentPagerAdapter {

    private PairNewSparkController pairNewSparkController;

    private FragmentSettingsSparkOrientation fragmentSettingsSparkOrientation;

    private static int STEPS_TOTAL = 5;

    /**
     * This constructor leaves the controller null, so every page receives a null controller.
     */
    public SettingsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public SettingsPagerAdapter(FragmentManager fm, PairNewSparkController pairNewSparkController) {
        super(fm);
        this.pairNewSparkController = pairNewSparkController;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A restored fragment skips getItem, so the controller must be set again here. The cast
        // requires every page to be a FragmentPairNewSpark.
        FragmentPairNewSpark f = (FragmentPairNewSpark) super.instantiateItem(container, position);
        ((FragmentPairNewSpark)f).setPairNewSparkController(pairNewSparkController);
        return f;
    }

    @Override
    public Fragment getItem(int position) {
        FragmentPairNewSpark fragment;

        // The case order fixes the page order. Positions outside 0 to 4 return null.
        switch (position) {
            case 0:
                fragment = FragmentSettingsTurnOnSpark.newInstance();
                break;
            case 1:
                fragment = FragmentSettingsPairSpark.newInstance();
                break;
            case 2:
                fragment = FragmentSettingsConfirmConnection.newInstance();
                break;
            case 3:
                fragment = FragmentSettingsNameSpark.newInstance();
                break;
            case 4:
                fragment = FragmentSettingsSparkOrientation.newInstance();
                break;
            default:
                return null;
        }

        fragment.setPairNewSparkController(pairNewSparkController);
        return fragment;
    }

    @Override
    public int getCount() {
        // This must equal the number of cases in getItem.
        return STEPS_TOTAL;
    }
}
