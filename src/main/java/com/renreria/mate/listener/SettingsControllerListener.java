/*
 * Settings-screen callbacks, extending InkspaceLoginListener. Through them, settings code asks its
 * host to open fragments and screens, react to entry clicks, log out, sign up and finish the
 * activity.
 */
package com.renreria.mate.listener;

import androidx.fragment.app.Fragment;

public interface SettingsControllerListener extends InkspaceLoginListener{

	void onAccessoriesButtonClicked();


	void onOtherAppsButtonClicked();

	void onGoogleAnalyticsClicked();

	void onGiveUsFeedbackClicked();

	void startFragmentSettingsInkspace();

	void startHelpScreen();
	
	void startTutorialsScreen();
	
	void onRemoveFragment(String TAG);

	void startFragmentOtherApps();

	void startFragmentSettingsDiscovery();

	void startActivityPairNewDevice();

	void startFragmentDeviceOrientation();

	/**
	 * Unlike the other start methods, this one returns the Fragment it starts, so the caller can
	 * keep hold of it.
	 */
	Fragment startFragmentLiveMode();

	void startFragmentAbout();

	void startFragmentAccessories();

	void onLogout();

	void onSignUpToZushi();

	void onStartInkSpaceHomepage();

	void onTermsOfUseClicked();

	void onThirdPartyLicensesClicked();

	void onToolbarActionButtonPressed();

	void onStartExportLanguage();

	void onManageAccount();

	void onFinishActivity();
	
}
