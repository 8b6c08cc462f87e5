/*
 * Runs the wizard for pairing a device from settings, across five pages indexed by the SETTINGS_
 * constants. The constructor starts the pairing service when no device is paired yet. From then
 * on, base-class pairing callbacks move the pager forward, while clicks on orientation buttons or
 * tagged buttons drive naming, finishing and cancelling. Finishing saves the pairing and can also
 * mark onboarding completed. Back, the error buttons and switching Bluetooth off each end in a
 * cancel reported to the listener.
 */
package com.renreria.mate.controller;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renreria.mate.R;
import com.renreria.mate.event.StartOverPairingEvent;
import com.renreria.mate.listener.OnOrientationSelected;
import com.renreria.mate.listener.PairNewSparkListener;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.service.AppServiceManager;
import com.renreria.mate.service.SparkSetupController;
import com.renreria.mate.view.PairingViewUpdater;
import com.renreria.mate.view.settings.SettingsPairNewSparkView;

import org.greenrobot.eventbus.Subscribe;

public class PairNewSparkController extends SparkSetupController implements View.OnClickListener, ViewPager.OnPageChangeListener {

    public static final int SETTINGS_TURN_ON_DEVICE = 0;
    public static final int SETTINGS_DEVICE_PAIRING = 1;
    public static final int SETTINGS_DEVICE_CONFIRM_CONNECTION = 2;
    public static final int SETTINGS_DEVICE_NAMING = 3;
    public static final int SETTINGS_DEVICE_ORIENTATION = 4;
    private SettingsPairNewSparkView pairNewSparkView;
    private PairNewSparkListener listener;
    private OnOrientationSelected onOrientationSelected;

    public PairNewSparkController(Context context, SettingsPairNewSparkView pairNewSparkView, PairNewSparkListener listener, InputMethodManager imm) {
        super(context, imm, new PairingViewUpdater(pairNewSparkView));
        this.listener = listener;
        this.pairNewSparkView = pairNewSparkView;

        if (!Preferences.getDevicePreferences(context).hasPairedDevice()) {
            AppServiceManager.startSmartpadServiceForPairing(context);
        }
    }

    public void setOnOrientationSelectedListener(OnOrientationSelected onOrientationSelectedListener) {
        this.onOrientationSelected = onOrientationSelectedListener;
    }

    @Override
    public void restartOnLaunch() {
        // Passes the negated hasPairedDevice flag to abortPairing, the reverse of cancelPairing,
        // then scrolls back to the first page; the StartOverPairingEvent handler does the same.
        abortPairing(!devicePreferences.hasPairedDevice());
        setCurrentPage(SETTINGS_TURN_ON_DEVICE);
    }

    @Override
    public boolean startFromBeginning() {
        final int currentStep = pairNewSparkView.getCurrentPosition();
        // True for pages 1 to 3, from pairing through naming.
        return currentStep >= SETTINGS_DEVICE_PAIRING && currentStep < SETTINGS_DEVICE_ORIENTATION;
    }

    private void setOrientation(int orientation) {
        if (onOrientationSelected != null) {
            onOrientationSelected.onOrientationSelected(orientation);
        }

        setDeviceOrientation(orientation);
        // Re-enables the finish button that onPageSelected disables on entering the orientation
        // page.
        getViewUpdater().setOrientationNextStepAllowed(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_orientation_portrait:
                setOrientation(0);
                break;
            case R.id.btn_orientation_reverse_portrait:
                setOrientation(2);
                break;
            case R.id.btn_orientation_landscape:
                setOrientation(1);
                break;
            case R.id.btn_orientation_reverse_landscape:
                setOrientation(3);
                break;
        }

        // Runs for every click, orientation buttons included; tags are matched with equals, so a
        // non-String tag matches nothing.
        Object tag = v.getTag();
        if (tag != null) {
            if (tag.equals("settings_turn_on_spark_next")) {
                // Drops the current connection before a new pairing starts.
                disconnectPairedDevice();
                startDevicePairing();
            } else if (tag.equals("settings_name_your_spark_next")) {
                    onDeviceNameSet();
            } else if (tag.equals("settings_adjust_spark_position_finish")) {
                handleOrientationSelected();
            } else if (tag.equals("settings_toolbar_pair_new_device")) {
                cancelPairing();
            }
        }
    }

    @Override
    protected void onDevicePairingStarted() {
        // Scrolls only when not already on the pairing page, so a repeated callback does not
        // restart the scroll animation.
        if (pairNewSparkView.getCurrentPosition() != SETTINGS_DEVICE_PAIRING) {
            setCurrentPage(SETTINGS_DEVICE_PAIRING);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Progress equals the page index with no offset, e.g. the naming page gives 3.
        pairNewSparkView.setProgress(position);
        if (position == SETTINGS_DEVICE_NAMING) {
            String name = getDisplayedDeviceName();
            if (TextUtils.isEmpty(name)) {
                name = devicePreferences.getDeviceName();
            }
            updateDisplayedDeviceName(name);
            enableMemoryFormatHiddenTap();
        } else if (position == SETTINGS_DEVICE_ORIENTATION) {
            getViewUpdater().setOrientationNextStepAllowed(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDeviceNameSet() {
        if (setDeviceName()) {
            setCurrentPage(SETTINGS_DEVICE_ORIENTATION);
        }
    }

    @Override
    protected void onBluetoothStateChanged(boolean btEnabled) {
        // Only switching Bluetooth off acts, cancelling the wizard; switching it on is ignored.
        if (!btEnabled) {
            listener.onCancelPairing();
        }
    }

    @Override
    protected void onDeviceNameRetrieved() {
        setCurrentPage(SETTINGS_DEVICE_NAMING);
    }

    @Override
    protected void performOnErrorPossitiveButtonClick() {
        // Both error buttons cancel through onBackPressed; the positive one then asks the listener
        // to open location settings.
        onBackPressed();
        listener.startLocationSettings();
    }

    @Override
    protected void performOnErrorNegativeButtonClick() {
        onBackPressed();
    }

    private void handleOrientationSelected() {
        finishPairing();
        updatePreferences();
        // Run as part of onboarding, the wizard's end completes it, as the older flow's last step
        // did; the screen then opens the library.
        boolean endsOnBoarding = !Preferences.getAppPreferences(getContext()).isOnBoardingCompleted();
        Preferences.getAppPreferences(getContext()).setOnBoardingCompleted(true);
        if (endsOnBoarding) {
            listener.onOnBoardingCompleted();
        }
        listener.onPairingCompleted();
    }

    @Override
    protected void onDeviceConnected() {
        setCurrentPage(SETTINGS_DEVICE_CONFIRM_CONNECTION);
    }

    private void cancelPairing() {
        // Aborts the pairing, then reports the cancel to the listener.
        abortPairing(devicePreferences.hasPairedDevice());
        listener.onCancelPairing();
    }

    @Override
    public boolean onBackPressed() {
        // Back cancels the whole wizard on any page and reports the press as handled.
        cancelPairing();
        return true;
    }

    public void setCurrentPage(int position) {
        // Every page change in this wizard is animated.
        pairNewSparkView.scrollToWithAnimation(position);
    }

    @Subscribe
    public void onEvent(StartOverPairingEvent startOverPairingEvent) {
        abortPairing(!devicePreferences.hasPairedDevice());
        setCurrentPage(SETTINGS_TURN_ON_DEVICE);
    }
}
