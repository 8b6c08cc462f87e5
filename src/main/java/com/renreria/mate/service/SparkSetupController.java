/*
 * Runs the pairing flow for a smart pad. It scans for pads, lists those in user-confirmation state
 * in a selection dialog, connects to the chosen one and lets the user name it, then starts page
 * transfer and registers the device with the active user. Three parts drive the flow: scanner
 * callbacks, @Subscribe methods that react to connection, error, name and request events, and a
 * handler that fires delayed messages for the device-list delay, the no-device timeout and the
 * hidden memory-format tap countdown. In the normal flow the int state moves from READY through
 * STARTED, DEVICE_DETECTED, CONNECTING, CONNECTED and CONNECTION_CONFIRMED to CAN_DISCONNECT and
 * DONE, and many handlers check it before acting. The detectedDevices map is also the lock around
 * the map, the selection dialog and selectedDevice. Subclasses supply screen-specific reactions
 * through abstract hooks, and saveState and restoreState carry the flow across recreation.
 */
package com.renreria.mate.service;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.renreria.cloud.RenreriaCloudClient;
import com.renreria.cloud.authentication.Asset;
import com.renreria.cloud.authentication.BuildUserListener;
import com.renreria.cloud.authentication.UserManager;
import com.renreria.cloud.authentication.RenreriaUser;
import com.renreria.mate.R;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.controller.Disposable;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.PairNewDeviceEvent;
import com.renreria.mate.event.SparkConnectionStatusEvent;
import com.renreria.mate.event.SparkDisconnectActionEvent;
import com.renreria.mate.event.SparkErrorEvent;
import com.renreria.mate.event.SparkNameRetrievedEvent;
import com.renreria.mate.event.SparkRequestCompletedEvent;
import com.renreria.mate.event.SparkRequestEvent;
import com.renreria.mate.event.SparkSetup;
import com.renreria.mate.event.SparkWriteNameEvent;
import com.renreria.mate.event.StartOverPairingEvent;
import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.InkSpaceAccountPreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.util.DeviceUtils;
import com.renreria.mate.util.SmartpadNameTextWatcher;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.CustomFadingProgressDialog;
import com.renreria.mate.view.CustomSelectSparkDialog;
import com.renreria.mate.view.PairingViewUpdater;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.scan.ScanCallback;
import com.renreria.smartpad.scan.SmartPadInfo;
import com.renreria.smartpad.scan.SmartPadScanner;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class SparkSetupController implements CustomSelectSparkDialog.OnSparkSelectedListener, ScanCallback, Disposable,
        TextView.OnEditorActionListener {

    private static final String TAG = SparkSetupController.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Time after pairing starts before the no-device dialog opens, 60 000 ms; restoreState
     * reschedules only the part that had not yet elapsed.
     */
    private static final long DEVICE_SEARCH_TIMEOUT = 60 * 1000;
    /**
     * While MSG_DELAY_DEVICE_LIST_DIALOG is pending, createSelectDeviceDialog builds the dialog
     * but does not show it. The handler shows it once this 5 000 ms delay after pairing starts has
     * passed, and devices found in the meantime are added to it.
     */
    private static final long DEVICE_LIST_DISPLAY_DELAY = 5 * 1000;

    /**
     * Each tap on the name title must come within this many milliseconds of the previous tap for
     * the count to continue; tap number MEMORY_FORMAT_TAP_COUNT opens the memory-format prompt.
     */
    private static final long MEMORY_FORMAT_DIALOG_TAP_DELAY = 1000;
    private static final int MEMORY_FORMAT_TAP_COUNT = 5;

    /**
     * Paired-device data read and written here: device type, whether a device is paired, and
     * preferred orientation.
     */
    protected final DevicePreferences devicePreferences;

    /**
     * Bundle keys used by saveState and restoreState. The device list and the search start time
     * are never written together, and the dialog type is written only when a setup dialog is open.
     */
    private static final String STATE_KEY_DEVICE_LIST = "deviceList";
    private static final String STATE_KEY_DEVICE_SEARCH_TIMEOUT = "deviceSearchTimeout";
    private static final String STATE_KEY_SELECTED_DEVICE = "selectedDevice";
    private static final String STATE_KEY_SETUP_STATE = "setupState";
    private static final String STATE_KEY_DISCONNECT_REQUESTED = "disconnectRequested";
    private static final String STATE_KEY_DIALOG_TYPE = "dialogType";

    /**
     * Values accepted by showSparkSetupDialog; the last one requested is kept in dialogType so
     * saveState can have the same dialog reopened after recreation.
     */
    final static int DIALOG_TYPE_PROGRESS_OVERLAY = 0;
    final static int DIALOG_TYPE_NO_DEVICE_DETECTED = 1;
    final static int DIALOG_TYPE_RETRY_PAIRING = 2;
    final static int DIALOG_TYPE_RETRY_PAIRING_AND_DISCONNECT = 3;
    final static int DIALOG_TYPE_DEVICE_LIST = 4;
    final static int DIALOG_TYPE_MEMORY_FORMAT_PROMPT = 5;
    final static int DIALOG_TYPE_MEMORY_FORMAT_SUCCESS = 6;
    final static int DIALOG_TYPE_MEMORY_FORMAT_FAILURE = 7;

    /**
     * Setup states in flow order. isInPairing counts every value except READY, CAN_DISCONNECT and
     * DONE as a pairing in progress.
     */
    private static final int READY = 1;
    private static final int STARTED = 2;
    private static final int DEVICE_DETECTED = 3;
    private static final int CONNECTING = 4;
    private static final int CONNECTED = 5;
    private static final int CONNECTION_CONFIRMED = 6;
    private static final int CAN_DISCONNECT = 7;
    private static final int DONE = 8;

    /**
     * Marker annotations kept only in source; they document which int constants a field or
     * parameter takes and add no check at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SetupState {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SparkSetupDialog {
    }

    /**
     * Scan period given to the scanner when it is created; it equals the 60 000 ms search timeout.
     */
    private static final int SCAN_PERIOD = 60 * 1000;

    /**
     * Created on first use by getSmartPadScanner and set back to null by releaseScanner, so null
     * means no scanner is held.
     */
    private SmartPadScanner smartPadScanner;
    private Context context;
    private PairingViewUpdater viewUpdater;
    private EventBus eventBus;
    private InputMethodManager imm;
    /**
     * Delivers the delayed messages through SparkSetupHandler, which holds this controller only
     * through a weak reference.
     */
    private final Handler handler;
    /**
     * Detected devices keyed by address, so a pad that is reported again is added only once. The
     * map is also the lock that guards selectedDevice and dialogSelectSpark.
     */
    private final Map<String, DetectedDeviceHolder> detectedDevices = new HashMap<>();

    /**
     * Set as soon as the first device is handled, even before the dialog is shown;
     * removeDeviceSelectionDialog sets it back to null.
     */
    private CustomSelectSparkDialog dialogSelectSpark;
    private DetectedDeviceHolder selectedDevice;
    private int state;
    /**
     * The single open setup dialog; its dismiss listener sets this back to null. dialogType keeps
     * the last type requested, and saveState stores it.
     */
    private Dialog dialog;
    private int dialogType;
    /**
     * Set when this controller asks for a disconnect itself, so the DISCONNECTED handler does not
     * open the retry dialog.
     */
    private boolean disconnectRequested;

    /**
     * Wall-clock start of the current search timeout, or -1 when none is pending.
     */
    private long deviceSearchTimeStart;
    /**
     * Orientation chosen during setup; updatePreferences writes it to the preferences, and
     * resetState sets it back to 0.
     */
    private int selectedOrientation;

    private FirebaseAnalyticsUtils firebaseAnalyticsUtils;

    /**
     * Starts in READY with no disconnect pending. The event bus is the spark communication bus,
     * which carries every request this controller posts.
     */
    public SparkSetupController(Context context, InputMethodManager imm, PairingViewUpdater viewUpdater) {
        this.context = context;
        this.imm = imm;
        this.viewUpdater = viewUpdater;
        this.eventBus = EventBusProvider.getSparkCommunicationEventBus();
        this.handler = new SparkSetupHandler(this);
        this.disconnectRequested = false;
        this.state = READY;
        this.devicePreferences = Preferences.getDevicePreferences(context);
        this.firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(getContext());
    }

    /**
     * True for every state from STARTED through CONNECTION_CONFIRMED. It is false before pairing
     * starts, once naming has moved the state to CAN_DISCONNECT, and after finishPairing.
     */
    public boolean isInPairing() {
        return (state != READY && state != CAN_DISCONNECT && state != DONE);
    }

    /**
     * Entering DEVICE_DETECTED cancels the no-device timeout because a device list is now on
     * screen; no other state change touches the timeout.
     */
    private void setState(@SetupState int state) {
        if (state == DEVICE_DETECTED) {
            clearDeviceSearchTimeout();
        }
        this.state = state;
    }


    /**
     * Builds the scanner on first use, with this controller as its callback. After releaseScanner,
     * the next call creates a new scanner.
     */
    private SmartPadScanner getSmartPadScanner() {
        if (smartPadScanner == null) {
            smartPadScanner = new SmartPadScanner(getContext(), false, this);
            smartPadScanner.setScanPeriod(SCAN_PERIOD);
        }

        return smartPadScanner;

    }

    protected Context getContext() {
        return context;
    }

    protected PairingViewUpdater getViewUpdater() {
        return viewUpdater;
    }

    /**
     * The order of steps matters. resetState first dismisses any old selection dialog and clears
     * the old timeout. Then the state becomes STARTED, and the device-list delay and the timeout
     * are queued before scanning begins. This way even a device found at once still finds the
     * delay message pending.
     */
    protected final void startDevicePairing() {
        resetState();
        setState(STARTED);
        handler.sendEmptyMessageDelayed(SparkSetupHandler.MSG_DELAY_DEVICE_LIST_DIALOG, DEVICE_LIST_DISPLAY_DELAY);
        scheduleDeviceSearchTimeout(DEVICE_SEARCH_TIMEOUT);
        startDeviceScan();
        disconnectRequested = false;
        // The session holds its reconnects to the paired pad back until pairing ends.
        eventBus.post(new PairNewDeviceEvent(true));
        onDevicePairingStarted();
    }

    /**
     * Empty hook, called last in startDevicePairing after the scan has started and the pairing
     * event has been posted.
     */
    protected void onDevicePairingStarted() {

    }

    /**
     * The scanner is stopped and dropped before resetState clears the map. After that a disconnect
     * is requested and pairing-new-device mode ends; when stopService is true, the smart pad
     * service is stopped as well.
     */
    protected final void abortPairing(boolean stopService) {
        releaseScanner();
        resetState();
        requestDisconnect();
        eventBus.post(new PairNewDeviceEvent(false));
        if (stopService) {
            AppServiceManager.stopSmartpadService(context);
        }
    }

    /**
     * Requests a disconnect only when a device is already paired and no scan is running; if no
     * scanner has been created, it counts as not scanning.
     */
    protected void disconnectPairedDevice() {
        boolean hasPairedDevice = devicePreferences.hasPairedDevice();
        boolean isScannerScanning = smartPadScanner != null && smartPadScanner.isScanning();
        if (hasPairedDevice && !isScannerScanning) {
            requestDisconnect();
        }
    }

    /**
     * Marks the disconnect as one this controller asked for, so the DISCONNECTED handler skips the
     * retry dialog.
     */
    private void requestDisconnect() {
        eventBus.post(new SparkDisconnectActionEvent(false));
        disconnectRequested = true;
    }

    /**
     * With disconnect, the old link is dropped and the existing scanner is reused by
     * startDevicePairing. Without it, only the running scan is stopped before pairing starts
     * again.
     */
    private void restartPairing(boolean disconnect) {
        if (disconnect) {
            requestDisconnect();
        } else {
            stopDeviceScan();
        }
        startDevicePairing();
    }

    /**
     * Moving to DONE makes the connection-status handler ignore later events. After that, page
     * transfer starts, pairing-new-device mode ends, and the paired device type is queued for
     * registration with the active user.
     */
    protected final void finishPairing() {
        setState(DONE);

        eventBus.post(SparkRequestEvent.START_PAGE_TRANSFER);
        eventBus.post(new PairNewDeviceEvent(false));

        DeviceType lastPairedDevice = devicePreferences.getDeviceType();
        registerDeviceAssets(lastPairedDevice);
    }

    /**
     * The new device is added to a persisted set of pending devices, and then every device in that
     * set is registered. Devices left from earlier failed attempts are therefore tried again. A
     * device leaves the set only in onUserBuild, and an error leaves it there. Without an active
     * user, the device is not even added to the set.
     */
    private void registerDeviceAssets(final DeviceType lastPairedDevice) {
        final UserManager userManager = RenreriaCloudClient.getInstance(context).getUserManager();
        if (userManager.hasActiveUser()) {
            final InkSpaceAccountPreferences inkPrefs = Preferences.getInkspaceAccountPreferences(context);
            inkPrefs.addDeviceToRegister(lastPairedDevice);

            Set<String> devices = inkPrefs.getRegisterDevices();
            for (final String device : devices) {
                Asset deviceAsset = DeviceUtils.createDeviceAsset(userManager.getActiveUser(), device);
                userManager.registerAsset(deviceAsset, new BuildUserListener() {
                    @Override
                    public void onUserBuild(RenreriaUser renreriaUser) {
                        inkPrefs.removeDeviceToRegister(device);
                    }

                    @Override
                    public void onError(UserManager.Error error) {
                    }
                });
            }
        }
    }

    /**
     * The dialog, map and selection are cleared under the lock, so onDeviceFound sees either the
     * old entries or an empty map and never a partly cleared one. After that, the orientation and
     * the timeout are reset and the state returns to READY.
     */
    private void resetState() {
        synchronized (detectedDevices) {
            removeDeviceSelectionDialog();
            detectedDevices.clear();
            setSelectedDevice(null);
        }
        selectedOrientation = 0;
        clearDeviceSearchTimeout();
        setState(READY);
    }

    private void startDeviceScan() {
        getSmartPadScanner().startDeviceScan();
    }

    /**
     * Only stops the scan; unlike releaseScanner, it keeps the scanner so it can be used again.
     */
    private void stopDeviceScan() {
        if (smartPadScanner != null && smartPadScanner.isScanning()) {
            smartPadScanner.stopDeviceScan();
        }
    }

    @Override
    public void onScanStarted() {

    }

    /**
     * Any other reason code is ignored. Removing the timeout message keeps the no-device dialog
     * from opening on top of the location dialog.
     */
    @Override
    public void onScanError(int reason) {
        // 100: scanning failed because location access is unavailable
        if (reason == 100) {
            showEnableLocationDialog();
            handler.removeMessages(SparkSetupHandler.MSG_NO_DEVICE_FOUND_DIALOG);
        }
    }

    /**
     * This dialog is not stored in this.dialog, so saveState neither dismisses nor restores it.
     * Both of its buttons are handled by subclass hooks.
     */
    private void showEnableLocationDialog() {
        new CustomDialog.Builder(getContext())
                .setPositiveButtonClickListener(view -> performOnErrorPossitiveButtonClick())
                .setTitleText(R.string.on_boarding_enable_location_dialog_title)
                .setDescriptionText(R.string.on_boarding_enable_location_dialog_text)
                .setPositiveButtonText(R.string.on_boarding_enable_location_dialog_go_to_settings)
                .setNegativeButtonText(R.string.custom_dialog_button_cancel)
                .setNegativeButtonClickListener(v -> performOnErrorNegativeButtonClick())
                .setCancelable(false).build().show();

    }

    /**
     * Stops the scan and removes all three pending handler messages, but keeps the scanner, the
     * state and any open dialogs.
     */
    public void exitScan() {
        stopDeviceScan();

        handler.removeMessages(SparkSetupHandler.MSG_DELAY_DEVICE_LIST_DIALOG);
        handler.removeMessages(SparkSetupHandler.MSG_NO_DEVICE_FOUND_DIALOG);
        handler.removeMessages(SparkSetupHandler.MSG_MEMORY_FORMAT_COUNTDOWN);
    }

    /**
     * Only pads in user-confirmation state are listed, and an address already in the map is
     * skipped. A device found while no dialog exists becomes the selection and posts dialog
     * creation to the handler; a later device is appended straight to an existing dialog. Example:
     * A is found, then B. If the dialog was already built when B arrived, B is appended. If not, B
     * becomes the selection and a second creation is posted; the first creation then builds the
     * dialog with both devices from the map, and the second does nothing.
     */
    @Override
    public void onDeviceFound(final SmartPadInfo smartPadInfo) {
        if (smartPadInfo.isInUserConfirmationState()) {
            synchronized (detectedDevices) {
                if (!detectedDevices.containsKey(smartPadInfo.getAddress())) {
                    String name = smartPadInfo.getName();
                    if (smartPadInfo.getDeviceType() == DeviceType.VIPER) {
                        // For VIPER devices, the first three characters of the name are dropped
                        // before it is shown.
                        name = name.substring(3);
                    }

                    final DetectedDeviceHolder deviceHolder = new DetectedDeviceHolder(name, smartPadInfo.getAddress(), smartPadInfo.getDeviceType());
                    detectedDevices.put(smartPadInfo.getAddress(), deviceHolder);
                    if (dialogSelectSpark != null && detectedDevices.size() > 1) {
                        //the first item is already in the setupSparkDialog
                        dialogSelectSpark.addItem(deviceHolder);
                    } else {
                        selectedDevice = deviceHolder;
                        handler.post(this::createSelectDeviceDialog);
                    }
                }

            }
        }
    }

    /**
     * Runs on the handler. The dialog is filled from the whole map and shown here only if the
     * device-list delay has already passed; otherwise the delay message shows it.
     */
    private void createSelectDeviceDialog() {
        synchronized (detectedDevices) {
            if (dialogSelectSpark == null) {
                dialogSelectSpark = new CustomSelectSparkDialog(getContext());
                dialogSelectSpark.setOnSparkSelectedListener(SparkSetupController.this);
                dialogSelectSpark.addItems(detectedDevices.values());
                if (!handler.hasMessages(SparkSetupHandler.MSG_DELAY_DEVICE_LIST_DIALOG)) {
                    setState(DEVICE_DETECTED);
                    dialogSelectSpark.show();
                }
            }
        }
    }

    private void scheduleDeviceSearchTimeout(long timeoutMs) {
        // If this method is called for the first time, there is no timeout yet.
        if (timeoutMs == DEVICE_SEARCH_TIMEOUT) {
            deviceSearchTimeStart = System.currentTimeMillis();
        }
        // The start time is recorded only for a full 60 000 ms timeout. A shorter remainder passed
        // in by restoreState keeps the restored start, so saving again still measures from the
        // original start.
        handler.sendEmptyMessageDelayed(SparkSetupHandler.MSG_NO_DEVICE_FOUND_DIALOG, timeoutMs);
    }

    /**
     * The value -1 tells restoreState that no search timeout needs rescheduling.
     */
    private void clearDeviceSearchTimeout() {
        handler.removeMessages(SparkSetupHandler.MSG_NO_DEVICE_FOUND_DIALOG);
        deviceSearchTimeStart = -1;
    }

    private void setSelectedDevice(DetectedDeviceHolder device) {
        synchronized (detectedDevices) {
            selectedDevice = device;
        }
    }

    /**
     * Also cancels the pending device-list message, so a dialog that was built but not yet shown
     * is never shown later.
     */
    private void removeDeviceSelectionDialog() {
        handler.removeMessages(SparkSetupHandler.MSG_DELAY_DEVICE_LIST_DIALOG);
        if (dialogSelectSpark != null && dialogSelectSpark.isShowing()) {
            dialogSelectSpark.dismiss();
        }
        dialogSelectSpark = null;

    }

    /**
     * Either the device list or the search start time is saved, so restoreState either rebuilds
     * the dialog or resumes the timeout. The scanner is released, and the open setup dialog is
     * dismissed after its listener is removed, so the field is cleared here instead.
     */
    public void saveState(Bundle state) {
        if (dialogSelectSpark != null) {
            // If a dialog is open, it means that we have just detected devices.
            final ArrayList<DetectedDeviceHolder> deviceList;
            synchronized (detectedDevices) {
                deviceList = new ArrayList<>(detectedDevices.values());
            }
            state.putParcelableArrayList(STATE_KEY_DEVICE_LIST, deviceList);
        } else if (this.state == STARTED) {
            // If no dialog is open but the process has already started, it means that we have
            // started pairing but are yet to find a device.
            state.putLong(STATE_KEY_DEVICE_SEARCH_TIMEOUT, deviceSearchTimeStart);
        }
        // Always save the selected device.
        state.putParcelable(STATE_KEY_SELECTED_DEVICE, selectedDevice);
        state.putInt(STATE_KEY_SETUP_STATE, this.state);
        state.putBoolean(STATE_KEY_DISCONNECT_REQUESTED, disconnectRequested);
        releaseScanner();
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
            state.putInt(STATE_KEY_DIALOG_TYPE, dialogType);
        }
    }

    public void restoreState(Bundle savedState) {
        final ArrayList<DetectedDeviceHolder> deviceList = savedState.getParcelableArrayList(STATE_KEY_DEVICE_LIST);
        final DetectedDeviceHolder selected = savedState.getParcelable(STATE_KEY_SELECTED_DEVICE);
        // The selection, state and disconnect flag are restored before any UI is rebuilt, so the
        // dialog code below sees them.
        setSelectedDevice(selected);
        int state = savedState.getInt(STATE_KEY_SETUP_STATE, 0);
        setState(state);
        disconnectRequested = savedState.getBoolean(STATE_KEY_DISCONNECT_REQUESTED, false);
        final boolean connecting = state == CONNECTING;

        // Refilling the map makes onDeviceFound skip later scan results for these addresses.
        if (deviceList != null && deviceList.size() > 0) {
            for (DetectedDeviceHolder deviceHolder : deviceList) {
                detectedDevices.put(deviceHolder.getDeviceAddress(), deviceHolder);
            }
            // Restore the setupSparkDialog and its selection state.
            dialogSelectSpark = new CustomSelectSparkDialog(getContext());
            dialogSelectSpark.setOnSparkSelectedListener(SparkSetupController.this);
            dialogSelectSpark.addItems(deviceList);
            if (connecting) {
                // The device selection is disabled when connecting to it.
                dialogSelectSpark.setSelectionEnabled(false);
            }
            // Once the rebuilt dialog is shown, this listener removes itself and selects the saved
            // device by its position in the saved list.
            dialogSelectSpark.setOnShowListener(dialog -> {
                CustomSelectSparkDialog selectSparkDialog =(CustomSelectSparkDialog) dialog;
                selectSparkDialog.setOnShowListener(null);
                selectSparkDialog.selectItem(deviceList.indexOf(selected));
            });
            dialogSelectSpark.show();
        }
        // Example: if the search started 45 000 ms before this restore, the timeout is rescheduled
        // for 60 000 − 45 000 = 15 000 ms. If more than 60 000 ms have passed, the negative delay
        // makes the message due at once.
        deviceSearchTimeStart = savedState.getLong(STATE_KEY_DEVICE_SEARCH_TIMEOUT, -1);
        if (deviceSearchTimeStart != -1) {
            // Reschedule only the part of the search timeout that had not yet elapsed.
            scheduleDeviceSearchTimeout(DEVICE_SEARCH_TIMEOUT - (System.currentTimeMillis() - deviceSearchTimeStart));
        }

        // Scanning resumes only before a device has been chosen. saveState released the scanner,
        // so getSmartPadScanner creates a new one here.
        if (this.state == STARTED || this.state == DEVICE_DETECTED) {
            startDeviceScan();
        }
        // Reopens the setup dialog that saveState dismissed.
        if (savedState.containsKey(STATE_KEY_DIALOG_TYPE)) {
            @SparkSetupDialog int dialog = savedState.getInt(STATE_KEY_DIALOG_TYPE);
            showSparkSetupDialog(dialog);
        }
    }

    @Override
    public final void onSparkSelected(DetectedDeviceHolder device) {
        setSelectedDevice(device);
    }

    @Override
    public final void onSparkSelectionConfirmed() {
        releaseScanner();
        connectWithSelectedDevice();

    }

    /**
     * If nothing is selected, nothing is posted and the state stays the same. Otherwise the state
     * becomes CONNECTING, and only in that state does a later INITIALIZED status event count as
     * this connection.
     */
    private void connectWithSelectedDevice() {
        synchronized (detectedDevices) {
            if (selectedDevice != null) {
                setState(CONNECTING);
                eventBus.post(new SparkConnectActionEvent(selectedDevice.getDeviceAddress(), selectedDevice.getDeviceType(), true, true));
            }
        }
    }

    @Override
    public final void onSparkSelectionCancelled() {
        restartPairing(false);
    }

    /**
     * Posted after CONNECTION_CONFIRMED to ask the connected pad for its information.
     */
    private void requestDeviceInfo() {
        EventBus eventBus = EventBusProvider.getSparkCommunicationEventBus();
        eventBus.post(SparkRequestEvent.REQUEST_DEVICE_INFO);
    }


    /**
     * Each call builds a new watcher bound to the context and the view updater.
     */
    public TextWatcher getTextWatcher() {
        SmartpadNameTextWatcher textWatcher = new SmartpadNameTextWatcher(getContext(), getViewUpdater());
        return textWatcher;
    }

    protected final String getDisplayedDeviceName() {
        String initialDName = viewUpdater.getSparkName();
        return initialDName;

    }

    /**
     * Checks the displayed name against the length limits for the stored device type. If the name
     * passes and is empty, the hint text is written in its place, and the state moves to
     * CAN_DISCONNECT, which ends isInPairing. The view updater is told about the name in both
     * cases, and the return value says whether the name was written.
     */
    protected boolean setDeviceName() {
        final DeviceType type = devicePreferences.getDeviceType();

        String selectedName = getDisplayedDeviceName();
        boolean isRightBounds = SmartpadNameTextWatcher.isDeviceNameInBounds(selectedName, type);

        if (isRightBounds) {
            if (selectedName.length() == 0) {
                selectedName = getContext().getResources().getString(R.string.discovery_naming_hint);
            }
            eventBus.post(new SparkWriteNameEvent(selectedName));
            setState(CAN_DISCONNECT);
        }
        viewUpdater.setNameNextStepAllowed(selectedName);

        return isRightBounds;

    }

    protected void updateDisplayedDeviceName(CharSequence spark_name) {
        viewUpdater.setNameNextStepAllowed(spark_name);
        viewUpdater.setSparkName(spark_name);
    }

    /**
     * Only the Next action is consumed: it toggles the soft keyboard and hands over to
     * onDeviceNameSet. Any other action returns false, so the text view's default handling runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean isDone = false;
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            onDeviceNameSet();
            isDone = true;
        }
        return isDone;
    }

    protected abstract void onDeviceNameSet();

    /**
     * Gives the name title view the hidden tap listener that opens the memory-format prompt.
     */
    protected void enableMemoryFormatHiddenTap() {
        viewUpdater.delegateSparkNameTitleClick(getHiddenTapListener());
    }

    /**
     * A tap continues the count only while the previous tap's 1 000 ms countdown message is still
     * pending; a slower tap starts again at 1. Example: taps at 0, 0.5, 1.2, 1.9 and 2.6 s count 1
     * to 5. The fifth opens the prompt without queuing a new countdown, so a sixth tap counts as
     * 1. Each call returns a listener with its own counter.
     */
    private View.OnClickListener getHiddenTapListener() {
        return new View.OnClickListener() {
            private int clickCount = 1;
            @Override
            public void onClick(View v) {
                if (!handler.hasMessages(SparkSetupHandler.MSG_MEMORY_FORMAT_COUNTDOWN)) {
                    clickCount = 1;
                } else {
                    clickCount++;
                }
                handler.removeMessages(SparkSetupHandler.MSG_MEMORY_FORMAT_COUNTDOWN);
                if (clickCount < MEMORY_FORMAT_TAP_COUNT) {
                    handler.sendEmptyMessageDelayed(SparkSetupHandler.MSG_MEMORY_FORMAT_COUNTDOWN, MEMORY_FORMAT_DIALOG_TAP_DELAY);
                } else if (clickCount == MEMORY_FORMAT_TAP_COUNT) {
                    showSparkSetupDialog(DIALOG_TYPE_MEMORY_FORMAT_PROMPT);
                }

            }
        };
    }


    public void setDeviceOrientation(int orientation) {
        selectedOrientation = orientation;
    }

    /**
     * Writes only when the chosen orientation differs from the stored one; after resetState the
     * chosen value is 0.
     */
    protected void updatePreferences() {
        int currentOrientation = devicePreferences.getPreferredOrientation();
        if (currentOrientation != selectedOrientation) {
            devicePreferences.setPreferredOrientation(selectedOrientation);
        }
    }

    /**
     * Subclass hooks: a name retrieved during pairing, a connection initialised while CONNECTING,
     * a Bluetooth state change, and the two buttons of the location dialog.
     */
    protected abstract void onDeviceNameRetrieved();

    protected abstract void onDeviceConnected();

    protected abstract void onBluetoothStateChanged(boolean enabled);

    protected abstract void performOnErrorNegativeButtonClick();

    protected abstract void performOnErrorPossitiveButtonClick();


    @Subscribe
    public void onEvent(SparkSetup.BluetoothStatusEvent event) {
        switch (event) {
            case ENABLE_REQUEST_FAILED:
                onBluetoothStateChanged(false);
                dispose();
                break;
            case ALREADY_ENABLED:
                onBluetoothStateChanged(true);
                break;
            case ENABLE_REQUEST_SUCCEEDED:
                onBluetoothStateChanged(true);
                break;
            case DISABLED:
                onBluetoothStateChanged(false);
                break;
        }
    }

    @Subscribe
    public void onEvent(SparkConnectionStatusEvent event) {
        if (state != DONE) {
            switch (event) {
                case INITIALIZED:
                    if (state == CONNECTING) {
                        releaseScanner();
                        removeDeviceSelectionDialog();
                        onDeviceConnected();
                        setState(CONNECTED);
                    }
                    break;
                case DISCONNECTED:
                    removeDeviceSelectionDialog();
                    // A disconnect this controller asked for opens no dialog; an unexpected
                    // disconnect during pairing offers a retry.
                    if (!disconnectRequested && isInPairing()) {
                        showSparkSetupDialog(DIALOG_TYPE_RETRY_PAIRING);
                        disconnectRequested = false;
                    }
                    break;
                case CONNECTION_FAILED:
                    removeDeviceSelectionDialog();
                    firebaseAnalyticsUtils.makeDevicePairFailureAnalyticsEvent("PairDevice");
                    showSparkSetupDialog(DIALOG_TYPE_RETRY_PAIRING);
                    break;
                case CONNECTION_CONFIRMED:
                    setState(CONNECTION_CONFIRMED);
                    firebaseAnalyticsUtils.makeDevicePairSuccessfulAnalyticsEvent("PairDevice");
                    // On confirmation, any device paired before is forgotten before device info is
                    // requested.
                    if(devicePreferences.hasPairedDevice()) {
                        forgetDevice();
                    }
                    requestDeviceInfo();
                    break;
                case BLUETOOTH_ERROR:
                    showBluetoothErrorDialog();
                    break;
            }
            eventBus.removeStickyEvent(event);
        }
    }

    private void forgetDevice() {
        if (devicePreferences.hasPairedDevice()) {
            devicePreferences.forgetPairedDevice();
        }
    }

    /**
     * Not stored in this.dialog, so showSparkSetupDialog does not dismiss it and saveState does
     * not save it. Its button posts a start-over event on the app bus.
     */
    private void showBluetoothErrorDialog() {
        final Dialog dialog = CustomDialog.showAlertDialog(getContext(),
                R.string.on_boarding_retry_pairing_dialog_title, R.string.on_boarding_retry_pairing_dialog_description,
                R.string.on_boarding_button_start_over,
                v -> EventBusProvider.getAppEventBus().post(new StartOverPairingEvent()));
        dialog.setCancelable(false);
        dialog.show();
    }

    @Subscribe
    public void onEvent(SparkErrorEvent event) {
        switch (event.errorCode) {
            case 5000:
            case 5030:
            case 5031:
            case 5032:
                eventBus.removeStickyEvent(event);
                showSparkSetupDialog(DIALOG_TYPE_RETRY_PAIRING_AND_DISCONNECT);
                break;
            case 5050:
                eventBus.removeStickyEvent(event);
                showSparkSetupDialog(DIALOG_TYPE_MEMORY_FORMAT_FAILURE);
                break;
        }
    }

    @Subscribe
    public void onEvent(SparkNameRetrievedEvent event) {
        if (isInPairing()) {
            eventBus.removeStickyEvent(event);
            onDeviceNameRetrieved();
        }
    }

    @Subscribe
    public void onEvent(SparkRequestCompletedEvent event) {
        switch (event) {
            case MEMORY_FORMAT:
                eventBus.removeStickyEvent(event);
                showSparkSetupDialog(DIALOG_TYPE_MEMORY_FORMAT_SUCCESS);
                break;
        }
    }

    /**
     * Returns false, so the back press is not consumed here.
     */
    public boolean onBackPressed() {
        return false;
    }

    public abstract boolean startFromBeginning();

    public abstract void restartOnLaunch();

    /**
     * Only one setup dialog exists at a time. The old one is dismissed after its listener is
     * removed, so its callback cannot clear the new reference. The new dismiss listener keeps the
     * field null whenever nothing is open, which saveState relies on. dialogType is updated even
     * when no dialog was created.
     */
    void showSparkSetupDialog(@SparkSetupDialog int dialog) {
        if (this.dialog != null) {
            this.dialog.setOnDismissListener(null);
            this.dialog.dismiss();
        }
        switch (dialog) {
            case DIALOG_TYPE_PROGRESS_OVERLAY:
                this.dialog = showProgressOverlayDialog();
                break;
            case DIALOG_TYPE_NO_DEVICE_DETECTED:
                this.dialog = showNoDeviceDetectedDialog();
                break;
            case DIALOG_TYPE_RETRY_PAIRING:
                this.dialog = showRetryDialog(false);
                break;
            case DIALOG_TYPE_RETRY_PAIRING_AND_DISCONNECT:
                this.dialog = showRetryDialog(true);
                break;
            case DIALOG_TYPE_MEMORY_FORMAT_PROMPT:
                this.dialog = showMemoryFormatConfirmationDialog();
                break;
            case DIALOG_TYPE_MEMORY_FORMAT_SUCCESS:
                this.dialog = showMemoryFormatSuccessDialog();
                break;
            case DIALOG_TYPE_MEMORY_FORMAT_FAILURE:
                this.dialog = showMemoryFormatErrorDialog();
                break;

        }
        if (this.dialog != null) {
            this.dialog.setOnDismissListener(dialogInterface -> SparkSetupController.this.dialog = null);
        }
        this.dialogType = dialog;
    }

    /**
     * The retry button restarts pairing, disconnecting first when asked, and posts a start-over
     * event on the app bus; the dialog cannot be cancelled.
     */
    private Dialog showRetryDialog(final boolean disconnectOnRetry) {
        final Dialog dialog = CustomDialog.showAlertDialog(getContext(),
                R.string.on_boarding_retry_pairing_dialog_title, R.string.on_boarding_retry_pairing_dialog_description,
                R.string.on_boarding_retry_pairing_dialog_button, v -> {
                    restartPairing(disconnectOnRetry);
                    EventBusProvider.getAppEventBus().post(new StartOverPairingEvent());
                });
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Retry from this dialog always disconnects before restarting.
     */
    private Dialog showNoDeviceDetectedDialog() {
        return CustomDialog.showAlertDialog(getContext(),
                R.string.on_boarding_no_device_found_dialog_title, R.string.on_boarding_no_device_found_dialog_description,
                R.string.on_boarding_no_device_found_dialog_button, v -> restartPairing(true));
    }

    /**
     * Only the confirm button has a listener, and it starts formatMemory.
     */
    private Dialog showMemoryFormatConfirmationDialog() {
        CustomDialog formatMemoryDialog = new CustomDialog.Builder(getContext())
                .setPositiveButtonClickListener(view -> formatMemory())
                .setTitleText(R.string.spark_memory_format_dialog_title)
                .setDescriptionText(R.string.spark_memory_format_dialog_text)
                .setPositiveButtonText(R.string.spark_memory_format_dialog_confirm)
                .setNegativeButtonText(R.string.common_cancel)
                .setCancelable(false).build();
        formatMemoryDialog.show();
        return formatMemoryDialog;
    }


    /**
     * The overlay stays until a success or failure event replaces it through showSparkSetupDialog.
     */
    private void formatMemory() {
        showSparkSetupDialog(DIALOG_TYPE_PROGRESS_OVERLAY); //invisible but don't let the user run commands
        eventBus.post(SparkRequestEvent.REQUEST_MEMORY_FORMAT);

    }


    private Dialog showProgressOverlayDialog() {
        Dialog dialog = new CustomFadingProgressDialog(getContext(), R.style.ProgressOverlay);
        dialog.show();
        return dialog;
    }

    private Dialog showMemoryFormatErrorDialog() {
        return CustomDialog.showAlertDialog(getContext(), R.string.spark_memory_format_failed_dialog_title, R.string.spark_memory_format_failed_dialog_description);
    }

    private Dialog showMemoryFormatSuccessDialog() {
        return CustomDialog.showAlertDialog(getContext(), R.string.spark_memory_format_success_dialog_title, R.string.spark_memory_format_success_dialog_description);
    }



    @Override
    public void dispose() {
        if (releaseScanner()) {
            resetState(); //Listeners need to be disregarded
        } else if (handler != null) { //also we are not in pairing so scanner not running, but still we should stop posting messages
            clearDeviceSearchTimeout();
        }
    }

    /**
     * Stops, disposes and drops the scanner. The return value tells dispose whether a scanner
     * existed.
     */
    private boolean releaseScanner() {

        boolean scannerStopped;
        if (smartPadScanner == null) {
            scannerStopped = false;
        } else {
            smartPadScanner.stopDeviceScan();
            smartPadScanner.dispose();
            smartPadScanner = null;
            scannerStopped = true;
        }
        return scannerStopped;
    }

    /**
     * Holds the controller weakly, so queued messages do not keep it alive; once it has been
     * collected, messages are dropped. MSG_MEMORY_FORMAT_COUNTDOWN has no case here; the tap
     * listener only checks whether it is pending.
     */
    private static class SparkSetupHandler extends Handler {
        private static final int MSG_DELAY_DEVICE_LIST_DIALOG = 100;
        private static final int MSG_MEMORY_FORMAT_COUNTDOWN = 101;
        private static final int MSG_NO_DEVICE_FOUND_DIALOG = 102;

        private WeakReference<SparkSetupController> controllerRef;

        SparkSetupHandler(SparkSetupController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            SparkSetupController controller = controllerRef.get();
            if (controller != null) {
                switch (msg.what) {
                    // Shows a dialog that was built before the delay ran out. If no device has
                    // been found yet, nothing happens, and createSelectDeviceDialog shows the
                    // dialog when the first device arrives.
                    case MSG_DELAY_DEVICE_LIST_DIALOG:
                        synchronized (controller.detectedDevices) {
                            if (controller.dialogSelectSpark != null && !controller.dialogSelectSpark.isShowing()) {
                                controller.setState(DEVICE_DETECTED);
                                controller.dialogSelectSpark.show();
                            }
                        }
                        break;
                    // setState(DEVICE_DETECTED) removes this message, so it fires only while no
                    // device list is on screen.
                    case MSG_NO_DEVICE_FOUND_DIALOG:
                        controller.showSparkSetupDialog(SparkSetupController.DIALOG_TYPE_NO_DEVICE_DETECTED);
                        break;
                }
            }
        }
    }
}
