/*
 * Callbacks that onboarding code uses to finish onboarding, start login, remove a fragment by tag
 * and handle location settings.
 */
package com.renreria.mate.listener;

import android.os.Bundle;

public interface OnBoardingListener {
	void onOnBoardingCompleted(boolean isTablet);

	void onOnCloudLoginRequested();

	void onStartLoginScreen(Bundle infoBundle);

	void onRemoveFragment(String tag);

	void startLocationSettings();

	void displayLocationSettingsRequestIfNeeded();

}
