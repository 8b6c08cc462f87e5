/*
 * Callbacks for pairing completed or cancelled, onboarding completion and location settings.
 */
package com.renreria.mate.listener;

public interface PairNewSparkListener {
	void onPairingCompleted();

	void onCancelPairing();

	void onOnBoardingCompleted();

	void startLocationSettings();
}
