/*
 * Runs the flow for pairing a new device as a view pager whose page changes and clicks go to a
 * PairNewSparkController. While the activity is started, the controller listens on the Bluetooth,
 * device-communication and app buses. It reports back through PairNewSparkListener to cancel, to
 * complete, or to hand over to the library at the end of onboarding. On creation the screen may
 * ask for location settings and for Bluetooth to be turned on. Leaving slides back to the left
 * unless the library started the screen.
 */
package com.renreria.mate;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import androidx.annotation.Nullable;
import android.view.inputmethod.InputMethodManager;

import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.controller.PairNewSparkController;
import com.renreria.mate.event.RequestConnectionEvent;
import com.renreria.mate.listener.PairNewSparkListener;
import com.renreria.mate.service.AppServiceManager;
import com.renreria.mate.util.Activities;
import com.renreria.mate.util.ActivityHelper;
import com.renreria.mate.util.SettingsPagerAdapter;
import com.renreria.mate.view.settings.SettingsPairNewSparkView;

import org.greenrobot.eventbus.EventBus;

public class PairNewSparkActivity extends BaseActivity implements PairNewSparkListener {
    private static final boolean DEBUG = false;
    private static final String TAG = PairNewSparkActivity.class.getSimpleName();


    private PairNewSparkController pairNewSparkController;
    private SettingsPagerAdapter settingsPagerAdapter;
    private SettingsPairNewSparkView settingsPairNewSparkView;

    /**
     * Boolean extra; when true, finish and back keep the default transition instead of sliding
     * back.
     */
    public static final String EXTRA_STARTED_FROM_LIBRARY = "startFromLibrary";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_pair_new_spark);
        super.setOrientation();

        this.settingsPairNewSparkView = (SettingsPairNewSparkView) this.findViewById(R.id.settings_pair_new_spark);
        final InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        this.pairNewSparkController = new PairNewSparkController(this, this.settingsPairNewSparkView, this, imm);
        this.settingsPagerAdapter = new SettingsPagerAdapter(this.getSupportFragmentManager(), this.pairNewSparkController);
        this.settingsPairNewSparkView.setViewPagerAdapter(this.settingsPagerAdapter);
        this.settingsPairNewSparkView.delegateClickHandling(this.pairNewSparkController);
        this.settingsPairNewSparkView.delegateOnPageChangedListener(this.pairNewSparkController);
        this.registerBluetoothBusSubscribers();

        //Display implicit location and bluetooth settings if not set
        displayLocationSettingsRequestIfNeeded();
        // Both requests come last, after the controller is built and subscribed to the Bluetooth
        // bus.
        sendEnableBluetoothRequestIfNeeded();
    }

    @Override
    protected boolean keepConnectionOpen() {
        // The inverse of the onboarding screen's rule: here the connection is kept open only while
        // the controller is not pairing.
        return !this.pairNewSparkController.isInPairing();
    }

    private void registerBluetoothBusSubscribers(){
        EventBus bluetoothEventBus = EventBusProvider.getBluetoothEventBus();
        this.registerEventBusListener(this.pairNewSparkController, bluetoothEventBus);
        this.registerEventBusListener(this, bluetoothEventBus);
    }

    private void registerBusSubscribers() {
        registerBluetoothBusSubscribers();
        this.registerStickyEventBusListener(this.pairNewSparkController, EventBusProvider.getSparkCommunicationEventBus());
        this.registerEventBusListener(this.pairNewSparkController, EventBusProvider.getAppEventBus());
    }

    private void unregisterBusSubscribers() {
        EventBus bluetoothEventBus = EventBusProvider.getBluetoothEventBus();
        this.unregisterEventBusListener(this, bluetoothEventBus);
        this.unregisterEventBusListener(this.pairNewSparkController, bluetoothEventBus);
        this.unregisterEventBusListener(this.pairNewSparkController, EventBusProvider.getSparkCommunicationEventBus());
        this.unregisterEventBusListener(this.pairNewSparkController, EventBusProvider.getAppEventBus());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // On each pause the controller decides whether the flow should restart from its first
        // step, and resets it if so.
        if (this.pairNewSparkController != null && this.pairNewSparkController.startFromBeginning()) {
            this.pairNewSparkController.restartOnLaunch();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.registerBusSubscribers();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Scanning is stopped every time the screen stops, before the bus subscriptions are
        // removed.
        this.pairNewSparkController.exitScan();

        this.unregisterBusSubscribers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The controller is disposed only after super.onDestroy, by which time onStop has
        // unsubscribed it.
        this.pairNewSparkController.dispose();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.pairNewSparkController.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.pairNewSparkController.restoreState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if (!this.pairNewSparkController.onBackPressed()) {
            super.onBackPressed();
            // The slide-back transition is used only when the controller did not consume back and
            // the library did not start this screen.
            Intent intent = getIntent();
            if (intent == null || !intent.getBooleanExtra(EXTRA_STARTED_FROM_LIBRARY, false)) {
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        }
    }

    @Override
    public void onCancelPairing() {
        // Cancelling restarts the device service with false and posts RequestConnectionEvent on
        // the device-communication bus before closing.
        AppServiceManager.startSmartpadService(this, false);
        EventBusProvider.getSparkCommunicationEventBus().post(new RequestConnectionEvent());
        // finish also applies the slide-back transition unless the library started this screen.
        finish();
    }

    @Override
    public void onPairingCompleted() {
        finish();
    }

    /** Pairing ended the onboarding: the library replaces its screens. */
    @Override
    public void onOnBoardingCompleted() {
        Intent intent = ActivityHelper.intentTo(Activities.Library.INSTANCE);
        // NEW_TASK with CLEAR_TASK clears the current task, this screen included, and makes the
        // library its new root, so finish is not called here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void startLocationSettings() {
        //Open the system location settings
        Intent callGPSSettingIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(callGPSSettingIntent);
    }

    @Override
    public void finish() {
        super.finish();

        Intent intent = getIntent();
        if (intent != null) {
            // The slide-left transition is used only when an intent exists and lacks the library
            // flag; a null intent keeps the default animation, unlike in onBackPressed.
            if(!intent.getBooleanExtra(EXTRA_STARTED_FROM_LIBRARY, false)) {
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        }
    }
}
