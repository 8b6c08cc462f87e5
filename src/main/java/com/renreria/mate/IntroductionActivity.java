/*
 * Hosts the onboarding flow as a view pager driven by an OnBoardingController, which receives page
 * changes and Bluetooth, device-communication and app bus events, and calls back through
 * OnBoardingListener. The activity carries out the fragment work the controller asks for: it shows
 * the login dialog, removes fragments by tag and, after recreation, reconnects restored dialogs to
 * the new controller. Bus subscriptions follow onStart and onStop, and the controller saves and
 * restores its own state. When onboarding completes, the activity records the preference and moves
 * on to the library.
 */
package com.renreria.mate;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import androidx.annotation.NonNull;
import android.view.inputmethod.InputMethodManager;

import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.controller.OnBoardingController;
import com.renreria.mate.event.cloud.CloudLoginSuccessfulEvent;
import com.renreria.mate.fragment.onboarding.CustomOnBoardingLoginDialog;
import com.renreria.mate.fragment.onboarding.FragmentLogin;
import com.renreria.mate.listener.OnBoardingListener;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.util.OnBoardingPagerAdapter;
import com.renreria.mate.view.onboarding.OnBoardingView;

import org.greenrobot.eventbus.EventBus;

public class IntroductionActivity extends BaseActivity implements OnBoardingListener {
    private static final boolean DEBUG = false;
    private static final String TAG = IntroductionActivity.class.getSimpleName();

    private OnBoardingController onBoardingController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_onboarding_view_pager);
        super.setOrientation();

        final OnBoardingView onBoardingView = (OnBoardingView) this.findViewById(R.id.onboarding_container);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        this.onBoardingController = new OnBoardingController(this, onBoardingView, this, this, imm);
        final OnBoardingPagerAdapter adapterOnBoardingPager = new OnBoardingPagerAdapter(this.getSupportFragmentManager(), this.onBoardingController);
        onBoardingView.setPagerAdapter(adapterOnBoardingPager);
        // The progress indicator's step count is taken from the adapter, so both agree on how many
        // steps the flow has.
        onBoardingView.setProgressStepCount(adapterOnBoardingPager.getProgressStepCount());

        onBoardingView.delegatePageChangeHandling(this.onBoardingController);

        // registering subscribers for bluetooth state change broadcasts.
        this.registerBluetoothBusSubscribers();

        //Code to reinitialise onBoardingController when state is changed in onBoardingLoginDialog, when the activity is destroyed and recreated
        if (savedInstanceState != null) {
            // Restored dialog fragments are not connected to the controller created above, so
            // their click handling is delegated to it here.
            reInitOnBoardingController();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On each resume the controller decides whether the flow must restart from its first step.
        if (this.onBoardingController != null && this.onBoardingController.startFromBeginning()) {
            this.onBoardingController.restartOnLaunch();
        }
    }

    private void reInitOnBoardingController(){
        //getting fragment for tag
        if((getSupportFragmentManager().findFragmentByTag("fragment_Login"))!=null){
            //if tag exists
            setOnBoardingControllerOnRecreate((CustomOnBoardingLoginDialog)getSupportFragmentManager().findFragmentByTag("fragment_Login"));
        }
        else if((getSupportFragmentManager().findFragmentByTag("fragment_TermsOfUse"))!=null){
            //if tag exists
            setOnBoardingControllerOnRecreate((CustomOnBoardingLoginDialog)getSupportFragmentManager().findFragmentByTag("fragment_TermsOfUse"));
        }
    }

    private void setOnBoardingControllerOnRecreate(CustomOnBoardingLoginDialog customOnBoardingLoginDialog){
        customOnBoardingLoginDialog.delegateClickHandling(this.onBoardingController);
    }

    @Override
    protected boolean keepConnectionOpen() {
        // The connection is kept open only while the controller reports that pairing is under way.
        return this.onBoardingController.isInPairing();
    }

    //region Bus
    private void registerBluetoothBusSubscribers(){
        EventBus bluetoothEventBus = EventBusProvider.getBluetoothEventBus();
        this.registerEventBusListener(this.onBoardingController, bluetoothEventBus);
        this.registerEventBusListener(this, bluetoothEventBus);
    }

    private void registerBusSubscribers() {
        registerBluetoothBusSubscribers();
        // Registered as sticky on the device-communication bus, unlike the other subscriptions.
        this.registerStickyEventBusListener(this.onBoardingController, EventBusProvider.getSparkCommunicationEventBus());
        this.registerEventBusListener(this.onBoardingController, EventBusProvider.getAppEventBus());
    }

    private void unregisterBusSubscribers() {
        EventBus bluetoothEventBus = EventBusProvider.getBluetoothEventBus();
        this.unregisterEventBusListener(onBoardingController, bluetoothEventBus);
        this.unregisterEventBusListener(this, bluetoothEventBus);
        this.unregisterEventBusListener(this.onBoardingController, EventBusProvider.getSparkCommunicationEventBus());
        this.unregisterEventBusListener(this.onBoardingController, EventBusProvider.getAppEventBus());
    }
    //endregion

    //region Lifecycle methods
    @Override
    protected void onStart() {
        super.onStart();

        registerBusSubscribers();
    }

    @Override
    protected void onStop() {
        // Subscribers are removed before super.onStop, the mirror of onStart, which adds them
        // after super.onStart.
        unregisterBusSubscribers();

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Controller state is written after the framework's own state. restoreState reads it back
        // in onRestoreInstanceState, which runs after onCreate has built a new controller.
        this.onBoardingController.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.onBoardingController.restoreState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.onBoardingController.dispose();
    }

    @Override
    public void onBackPressed() {
        if (!this.onBoardingController.onBackPressed()) {
            super.onBackPressed();
        }
    }
    //endregion

    //region Callbacks from OnBoardingListener
    @Override
    public void onRemoveFragment(String tag){
        // The tag must name a fragment the manager currently holds, such as fragment_Login from
        // onStartLoginScreen.
        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(tag)).commit();
    }

    @Override
    public void onStartLoginScreen(Bundle args) {
        FragmentLogin fragmentLogin = FragmentLogin.newInstance(args);
        // Click handling is delegated before show so the dialog's clicks reach the controller.
        // fragment_Login is the tag reInitOnBoardingController looks up after recreation.
        fragmentLogin.delegateClickHandling(this.onBoardingController);
        fragmentLogin.show(getSupportFragmentManager(), "fragment_Login");
    }

    @Override
    public  void  onOnBoardingCompleted(boolean createTestNotes) {
        // The completion flag is stored before leaving, and finish takes onboarding off the back
        // stack so back from the library does not return here. createTestNotes travels as the
        // ob_image_easter_egg extra.
        Preferences.getAppPreferences(this).setOnBoardingCompleted(true);
        Intent intent = new Intent(this, LibraryActivity.class);
        intent.putExtra("ob_image_easter_egg", createTestNotes);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    public void onOnCloudLoginRequested() {
        // When the login operation completes, the callback posts CloudLoginSuccessfulEvent(true)
        // on the app bus, where the controller is subscribed while the activity is started.
        this.performLogin(() -> this.appEventBus.post(new CloudLoginSuccessfulEvent(true)));
    }

    @Override
    public void startLocationSettings(){
        //Open the system location settings
        Intent callGPSSettingIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(callGPSSettingIntent);

    }

}
