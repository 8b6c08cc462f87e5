package com.renreria.mate.settings;

import com.renreria.mate.settings.utils.ConnectionRequest;
import com.renreria.mate.settings.utils.FragmentSettingsType;

/**
 * What SettingsController asks of the screen that hosts the settings pages.
 */
public interface SettingsControllerListener {
    void onConnectionRequest(ConnectionRequest request, boolean requestResult);

    boolean startFragment(FragmentSettingsType settingsType);

    void onToolbarActionButtonPressed();

    void startConnectivityPreconditionActivity(String intentValue);

    void onInkSpaceLoginRequested();
}
