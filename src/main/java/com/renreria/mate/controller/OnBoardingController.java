/*
 * Drives the first-run wizard shown in a ViewPager, where each STEP_ constant is a page index.
 * Clicks, page changes, Bluetooth state changes, pairing callbacks from the base class and
 * EventBus events move the pager between these pages. Clicks are routed first by view id
 * (orientation, restart and login buttons) and then by string tag for the wizard buttons. Pairing
 * runs through connect, pair, confirm, name and orientation in that order, followed by sign-up and
 * finish. Starting over aborts pairing, resets preferences and returns to the connect step.
 * Whether the restart dialog is open survives saveState and restoreState.
 */
package com.renreria.mate.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renreria.cloud.RenreriaCloudClient;
import com.renreria.cloud.authentication.UserManager;
import com.renreria.mate.R;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.event.SparkSetup;
import com.renreria.mate.event.StartOverPairingEvent;
import com.renreria.mate.event.cloud.CloudLoginSuccessfulEvent;
import com.renreria.mate.listener.OnBoardingListener;
import com.renreria.mate.listener.OnOrientationSelected;
import com.renreria.mate.permissions.PermissionGrantedListener;
import com.renreria.mate.permissions.PermissionHandler;
import com.renreria.mate.permissions.Permissions;
import com.renreria.mate.persistence.AppPreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.service.AppServiceManager;
import com.renreria.mate.service.SparkSetupController;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.PairingViewUpdater;
import com.renreria.mate.view.onboarding.OnBoardingView;

import org.greenrobot.eventbus.Subscribe;

public class OnBoardingController extends SparkSetupController implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Page indices of the wizard in display order; the range checks in startFromBeginning and
     * onBluetoothStateChanged rely on this order, so inserting a step shifts which pages they
     * cover.
     */
    public static final int STEP_TERMS_OF_USE = 0;
    public static final int STEP_CONNECT_DEVICE = 1;
    public static final int STEP_START = 2;
    public static final int STEP_PAIR_SPARK = 3;
    public static final int STEP_CONFIRM_CONNECTION = 4;
    public static final int STEP_SET_NAME = 5;
    public static final int STEP_SET_ORIENTATION = 6;
    public static final int STEP_SIGN_UP = 7;
    public static final int STEP_FINISH = 8;
    /**
     * Milliseconds, as passed to Handler.postDelayed in popFragmentWithDelay.
     */
    public static final int POP_FRAGMENT_DELAY = 400;
    private static final String TAG = OnBoardingController.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Bundle key that records whether the restart dialog was open when state was saved.
     */
    private static final String SHOW_START_OVER_DIALOG = "show_start_over_dialog";
    private static final String SHOW_NOT_NOW_DIALOG = "show_not_now_dialog";
    private OnBoardingView onBoardingView;
    private PermissionHandler permissionHandler;
    private OnBoardingListener onBoardingListener;
    private CustomDialog restartDialog;
    private CustomDialog termsAndConditionsDialog;
    private OnOrientationSelected onOrientationSelected;
    private FirebaseAnalyticsUtils firebaseAnalyticsUtils;

    private int easterEggCounter = 0;

    /**
     * Hides the progress indicator at creation; onPageSelected shows it again on every page except
     * STEP_CONNECT_DEVICE. The view is also wrapped in a PairingViewUpdater and handed to the base
     * class, which updates the pairing screens through it.
     */
    public OnBoardingController(Context context, OnBoardingView onBoardingView, PermissionHandler permissionHandler, OnBoardingListener onBoardingListener, InputMethodManager imm) {
        super(context, imm, new PairingViewUpdater(onBoardingView));

        this.onBoardingView = onBoardingView;
        this.permissionHandler = permissionHandler;
        this.onBoardingListener = onBoardingListener;
        this.onBoardingView.setProgressVisible(false);
        this.firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(context);
    }

    /**
     * Notifies the optional listener, stores the orientation through the base class, and
     * re-enables the next button that onPageSelected disables on entering STEP_SET_ORIENTATION,
     * then logs an analytics event.
     */
    private void setOrientation(int orientation) {

        if (onOrientationSelected != null) {
            onOrientationSelected.onOrientationSelected(orientation);
        }

        setDeviceOrientation(orientation);
        getViewUpdater().setOrientationNextStepAllowed(true);

        firebaseAnalyticsUtils.makeDeviceOrientationChangeAnalyticsEvent("OnBoardingDeviceOrientation", orientation);
    }

    public void setOnOrientationSelectedListener(OnOrientationSelected onOrientationSelectedListener) {
        this.onOrientationSelected = onOrientationSelectedListener;
    }

    @Override
    public void onClick(View v) {
        // Set only by id cases that fully consume the click; while it stays false the view's tag
        // is dispatched below, so orientation buttons still reach the tag switch.
        boolean isProcessed = false;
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
            case R.id.discovery_naming_txt_action:
                showRestartDialog();
                isProcessed = true;
                break;
            case R.id.login_screen_alternative_action:
                isProcessed = true;
                break;
            case R.id.login_screen_button:
                handleLoginScreenButtonAction();
                isProcessed = true;
                break;
            case R.id.login_screen_cancel:
                onBoardingListener.onRemoveFragment("fragment_Login");
                isProcessed = true;
            default:
                break;
        }

        // The tag is cast to String, so any tagged view that reaches this point must carry a
        // String tag.
        if (!isProcessed && null != v.getTag()) {
            String tag = (String) v.getTag();
            switch (tag) {
                case "ob_setup_spark":
                    onSetupSpark();
                    break;
                case "on_boarding_button_login":
                    handleLoginScreenButtonAction();
                    break;
                case "on_boarding_button_use_offline":
                    // Offline use skips the cloud login and goes straight to the location
                    // permission request; pairing begins from pairNewDeviceAction once permission
                    // is granted.
                    startPermissionRequest(pairNewDeviceAction);
                    break;
                case "ob_button_next_discovery_enabled":
                    startDevicePairing();
                    break;
                case "on_boarding_button_next_discovery_orientation":
                    handleOrientationSelected();
                    break;
                case "on_boarding_button_next_discovery_naming":
                    onDeviceNameSet();
                    break;
                case "ob_button_start_over":
                    showRestartDialog();
                    break;
                case "ob_button_go_to_library":
                    onBoardingListener.onOnBoardingCompleted(false);
                    break;
                case "terms_and_conditions_action_agree":
                    onAcceptTermsOfUse();
                    break;
                case "terms_and_conditions_action_cancel":
                    showTermsAndConditionsMandatoryDialog();
                    break;
                case "ob_button_go_to_last_step":
                    onFinishOnboardingInit();
                    break;
                case "ob_image_easter_egg":
                    easterEgg();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs only after location permission is granted: it asks the Bluetooth bus to enable the
     * adapter, then lets the listener prompt for location settings if needed.
     */
    private PermissionGrantedListener pairNewDeviceAction = new PermissionGrantedListener() {
        @Override
        public void onGranted() {
            EventBusProvider.getBluetoothEventBus().post(SparkSetup.BluetoothActionEvent.REQUEST_ENABLE);
            onBoardingListener.displayLocationSettingsRequestIfNeeded();
        }
    };

    private void startPermissionRequest(PermissionGrantedListener action) {
        // Wraps the action in a location permission request, so the listener runs only once the
        // permission is granted through permissionHandler.
        Permissions permissions = Permissions.location(permissionHandler, action);
        permissions.startAction(getContext());
    }

    private void onSetupSpark() {
        // Check if user is logged in already
        UserManager userManager = RenreriaCloudClient.getInstance(getContext()).getUserManager();
        // The Bluetooth enable request is posted only for a signed-in user; the page moves to
        // STEP_CONNECT_DEVICE in either case.
        if (userManager.hasActiveUser()) {
            EventBusProvider.getBluetoothEventBus().post(SparkSetup.BluetoothActionEvent.REQUEST_ENABLE);
        }
        onBoardingView.setCurrentPage(STEP_CONNECT_DEVICE, true);
        // Google Analytics
        firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent("ConnectDevice");
    }

    private void easterEgg() {
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must be called from a thread
     * that has one; the fragment is removed POP_FRAGMENT_DELAY ms later.
     */
    private void popFragmentWithDelay(final String tag) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onBoardingListener.onRemoveFragment(tag);
            }
        }, POP_FRAGMENT_DELAY);
    }

    private void handleLoginScreenButtonAction() {
        onBoardingListener.onOnCloudLoginRequested();
    }

    @Override
    public void saveState(Bundle outState) {
        // Base state is saved first; the dialog is dismissed only after its visibility is
        // recorded, so it is not left attached to the window being torn down, and restoreState
        // rebuilds it.
        super.saveState(outState);
        if (null != restartDialog) {
            outState.putBoolean(SHOW_START_OVER_DIALOG, restartDialog.isShowing());
            restartDialog.dismiss();
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // A missing key reads as false, so a bundle saved without the dialog open restores nothing
        // extra.
        if (savedInstanceState.getBoolean(SHOW_START_OVER_DIALOG, false)) {
            showRestartDialog();
        }
    }

    /**
     * Builds a new dialog on each call and keeps it in restartDialog so saveState can check and
     * dismiss it; the positive button runs the animated startOver.
     */
    public void showRestartDialog() {
        restartDialog = new CustomDialog.Builder(getContext())
                .setPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startOver();
                    }
                })
                .setTitleText(R.string.on_boarding_button_start_over)
                .setDescriptionText(R.string.on_boarding_restart_pairing_dialog_text)
                .setPositiveButtonText(R.string.on_boarding_button_start_over)
                .setPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startOver();
                    }
                })
                .setNegativeButtonText(R.string.terms_of_use_cancel)
                .build();
        restartDialog.show();
    }

    @Override
    public void restartOnLaunch() {
        // Forgets the paired device first, then resets with animate set to false.
        Preferences.getDevicePreferences(getContext()).forgetPairedDevice();
        startOver(false);
    }

    @Override
    public boolean startFromBeginning() {
        final int currentStep = onBoardingView.getCurrentPage();
        return currentStep >= STEP_CONNECT_DEVICE && currentStep < STEP_SET_ORIENTATION;
    }

    /**
     * Shown when the terms are declined; it has only a dismiss button and leaves the page
     * unchanged, so the user stays on the terms step.
     */
    public void showTermsAndConditionsMandatoryDialog() {

        CustomDialog termsRequiredDialog = new CustomDialog.Builder(getContext())
                .setTitleText(R.string.dialog_cancel_terms_title)
                .setDescriptionText(R.string.dialog_cancel_terms_content)
                .setNegativeButtonText(R.string.dialog_cancel_terms_button_text)
                .build();
        termsRequiredDialog.show();
    }

    private void startOver() {
        startOver(true);
    }

    private void startOver(boolean animate) {
        // After aborting, clears the orientation-selected flag and the application id so the next
        // pairing starts without them, then returns to STEP_CONNECT_DEVICE with the progress bar
        // hidden.
        abortPairing(true);
        AppPreferences appPreferences = Preferences.getAppPreferences(getContext());
        appPreferences.setIsOrientationSelectedOnPairing(false);
        appPreferences.setApplicationId(null);
        onBoardingView.setCurrentPage(STEP_CONNECT_DEVICE, animate);
        onBoardingView.setProgressVisible(false);
    }

    @Override
    protected void onDevicePairingStarted() {
        // Animates only when arriving from another page; if the pager is already on
        // STEP_PAIR_SPARK, the page is set again without animation.
        onBoardingView.setCurrentPage(STEP_PAIR_SPARK, onBoardingView.getCurrentPage() != STEP_PAIR_SPARK);
        // Google Analytics
        firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent("DevicePairingStarted");
    }

    private void onAcceptTermsOfUse() {
        onBoardingView.setCurrentPage(STEP_CONNECT_DEVICE, true);
    }

    @Override
    protected void onDeviceConnected() {
        onBoardingView.setCurrentPage(STEP_CONFIRM_CONNECTION, true);
        firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent("DeviceConnected");
    }


    @Override
    protected void onDeviceNameSet() {
        // setDeviceName reports whether the name was accepted; on false the wizard stays on the
        // naming page.
        if (setDeviceName()) {
            onBoardingView.setCurrentPage(STEP_SET_ORIENTATION, true);
            firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent("OnBoardingDeviceOrientation");
        }
    }

    /**
     * Completes pairing and saves preferences before moving on to STEP_SIGN_UP.
     */
    protected void handleOrientationSelected() {
        finishPairing();
        updatePreferences();
        onBoardingView.setCurrentPage(STEP_SIGN_UP, true);
    }

    protected void onFinishOnboardingInit() {
        onBoardingView.setCurrentPage(STEP_FINISH, true);
        // Google Analytics
        firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent("OnBoardingSuccess");
    }

    @Override
    protected void onBluetoothStateChanged(boolean btEnabled) {
        int currentStep = onBoardingView.getCurrentPage();
        // Same page range as startFromBeginning (1 to 5); outside it Bluetooth changes are
        // ignored, e.g. on STEP_SIGN_UP (7) turning Bluetooth off leaves the page as it is.
        final boolean isInPairingRedirectionRange = currentStep >= STEP_CONNECT_DEVICE && currentStep < STEP_SET_ORIENTATION;
        if (isInPairingRedirectionRange) {
            if (btEnabled) {
                // Bluetooth on moves to STEP_START and starts the pairing service; off forgets the
                // paired device and returns to STEP_CONNECT_DEVICE.
                onBoardingView.setCurrentPage(STEP_START, true);
                AppServiceManager.startSmartpadServiceForPairing(getContext());
            } else {
                Preferences.getDevicePreferences(getContext()).forgetPairedDevice();
                onBoardingView.setCurrentPage(STEP_CONNECT_DEVICE, true);
            }
        }
    }

    @Override
    protected void onDeviceNameRetrieved() {
        onBoardingView.setCurrentPage(STEP_SET_NAME, true);
        firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent("EnterDeviceName");
    }

    @Override
    protected void performOnErrorPossitiveButtonClick() {
        // Both error buttons reset the wizard; the positive one also opens the location settings.
        startOver();
        onBoardingListener.startLocationSettings();
    }

    @Override
    protected void performOnErrorNegativeButtonClick() {
        startOver();
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = true;
        // Pages 0, 1 and 8 (terms, connect device, finish) return false so the caller's default
        // back handling runs; every other page shows the restart dialog and consumes the press,
        // e.g. page 5 opens the dialog and returns true.
        switch (onBoardingView.getCurrentPage()) {
            case 0:
            case 1:
            case 8:
                handled = false;
                break;
        }
        if (handled) {
            showRestartDialog();
        }
        return handled;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Progress is the page index minus one, so STEP_START (2) shows 1, STEP_FINISH (8) shows 7
        // and page 0 passes -1; the bar is hidden only on STEP_CONNECT_DEVICE (1).
        onBoardingView.setProgress(position - 1);
        onBoardingView.setProgressVisible(position != 1);
        if (position == STEP_SET_NAME) {
            // Keeps a name the user already entered; only an empty field is filled from the stored
            // device name.
            String name = getDisplayedDeviceName();
            if (TextUtils.isEmpty(name)) {
                name = devicePreferences.getDeviceName();
            }
            updateDisplayedDeviceName(name);
            enableMemoryFormatHiddenTap();
        } else if (position == STEP_SET_ORIENTATION) {
            // Next stays disabled on the orientation page until an orientation button calls
            // setOrientation.
            getViewUpdater().setOrientationNextStepAllowed(false);
        } else if (position == STEP_FINISH) {
            // Reaching the finish page is what marks onboarding completed in app preferences.
            Preferences.getAppPreferences(getContext()).setOnBoardingCompleted(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Declared sticky, so a login result posted before this controller registered is still
     * delivered on registration; failed logins are ignored. On STEP_CONNECT_DEVICE the wizard ends
     * at once; on any other page the view change is posted to the main looper, because the event
     * is handled on the thread that posted it.
     */
    @Subscribe(sticky = true)
    public void onEvent(CloudLoginSuccessfulEvent successfulEvent) {
        if (successfulEvent.success) {
            if (onBoardingView.getCurrentPage() == STEP_CONNECT_DEVICE) {
                onBoardingListener.onOnBoardingCompleted(false);
            } else {
                // Point the last step's button to the library and show that step
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBoardingView.changeInitialScreenMessage(getContext().getString(R.string.last_step_button_go_to_library), "ob_button_go_to_library");
                        onBoardingView.setCurrentPage(STEP_FINISH, false);
                    }
                });
            }
        }
    }

    @Subscribe
    public void onEvent(StartOverPairingEvent startOverPairingEvent) {
        // Unlike the restart dialog, this path also forgets the paired device before the animated
        // reset.
        Preferences.getDevicePreferences(getContext()).forgetPairedDevice();
        startOver();
    }
}
