/*
 * Pairing step where the user names the Spark. bindController routes the naming view's clicks and
 * editor actions to the PairNewSparkController and adds the controller's text watcher. It runs
 * from whichever of onCreateView or setPairNewSparkController finds the other half already
 * present.
 */
package com.renreria.mate.fragment.settings;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.R;
import com.renreria.mate.controller.PairNewSparkController;
import com.renreria.mate.view.settings.SettingsDiscoveryNamingView;

public class FragmentSettingsNameSpark extends FragmentPairNewSpark {

    SettingsDiscoveryNamingView settingsDiscoveryNamingView;

    public static FragmentSettingsNameSpark newInstance() {
        FragmentSettingsNameSpark fragmentSettingsNameSpark = new FragmentSettingsNameSpark();
        return fragmentSettingsNameSpark;
    }

    @Override
    public void setPairNewSparkController(PairNewSparkController pairNewSparkController) {
        super.setPairNewSparkController(pairNewSparkController);
        // Guarded because bindController dereferences the view; before onCreateView, the binding
        // happens there instead.
        if (settingsDiscoveryNamingView != null) bindController();
    }

    private void bindController() {
        settingsDiscoveryNamingView.delegateClickHandling(pairNewSparkController);
        settingsDiscoveryNamingView.delegateOnEditorListener(pairNewSparkController);
        settingsDiscoveryNamingView.addTextWatcher(pairNewSparkController.getTextWatcher());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        settingsDiscoveryNamingView = (SettingsDiscoveryNamingView) inflater.inflate(R.layout.fragment_settings_discovery_naming, container, false);
        // Skipped while the controller is null, because getTextWatcher would be called on it;
        // setPairNewSparkController binds later.
        if (pairNewSparkController != null) bindController();
        return settingsDiscoveryNamingView;
    }
}
