/*
 * Keeps the connection state of one pad and turns the client's connection and handshake callbacks
 * into status and error events on the communication bus and the app bus. A link goes through
 * connect(), onConnecting, onConnected, then authorize or checkAuthorization, and
 * onAuthorizationSuccess hands the next steps to SmartPadDeviceInfo by setting the pad's clock
 * through its retrying command runner. onConnectionConfirmed then starts one pending job: a
 * firmware update, live mode, or a page transfer request. The client and device address come from
 * setters, and the ready flag must be true before connect() does anything.
 */
package com.renreria.mate.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.FirmwareUpdateProgressEvent;
import com.renreria.mate.event.SparkConnectionStatusEvent;
import com.renreria.mate.event.SparkErrorEvent;
import com.renreria.mate.event.SparkRequestEvent;
import com.renreria.mate.event.SparkStopServiceActionEvent;
import com.renreria.mate.event.UnpairDeviceEvent;
import com.renreria.mate.event.livemode.LiveModeErrorEvent;
import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.smartpad.SmartPadClient;
import com.renreria.smartpad.callbacks.ConnectionCallback;
import com.renreria.smartpad.callbacks.FirmwareUpdateCallback;
import com.renreria.smartpad.callbacks.HandshakeCallback;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.FwUpdateState;
import com.renreria.smartpad.enums.SmartPadError;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.io.IOUtils;
import org.greenrobot.eventbus.EventBus;

class SmartPadConnection implements ConnectionCallback, HandshakeCallback {

    private static final boolean DEBUG = false;

    private static final String TAG = "SparkController SC";

    /**
     * Delays in milliseconds, as passed to Handler.postDelayed, before another unpair event may be
     * posted; VIPER pads get the longer window.
     */
    private static final long UNAPIR_DEVICE_EVENT_CLEAR_SEND_TIME = 30000;
    private static final long UNAPIR_DEVICE_EVENT_CLEAR_SEND_TIME_VIPER = 60000;

    /**
     * Longer auto-connect delay, given to the client when the pad reports it is waiting for user
     * confirmation; the normal value set after connecting or authorizing is 2000.
     */
    private static final int AUTOCONNECT_DELAY_IN_MILIS = 30000;

    private final Context context;

    private final EventBus eventBus;

    private final DevicePreferences preferences;

    private SmartPadClient smartPadClient;

    private final SmartPadFileSync smartPadFileSync;

    private final SmartPadDeviceInfo smartPadDeviceInfo;

    private final SmartPadLiveMode smartPadLiveMode;

    private String deviceAddress;

    private boolean isReady;
    private boolean isPairingProcessActive;

    /**
     * These two are volatile so a write on one thread is seen by reads on another; the other flags
     * carry no such guarantee.
     */
    private volatile boolean isConnected;
    private volatile boolean isConnecting;

    private boolean isRealTimeRequested;
    private boolean isFirmwareUpdateRequested;

    /**
     * Set when an UnpairDeviceEvent is posted and cleared by a delayed task, so the event goes out
     * at most once per window.
     */
    private volatile boolean unpairDeviceEventSend;

    SmartPadConnection(Context context,
                       SmartPadFileSync smartPadFileSync,
                       SmartPadDeviceInfo smartPadDeviceInfo,
                       SmartPadLiveMode smartPadLiveMode) {
        this.context = context;
        this.smartPadFileSync = smartPadFileSync;
        this.smartPadDeviceInfo = smartPadDeviceInfo;
        this.smartPadLiveMode = smartPadLiveMode;
        this.eventBus = EventBusProvider.getSparkCommunicationEventBus();
        preferences = Preferences.getDevicePreferences(context);
    }

    @Override
    public void onConnected() {
        isConnecting = false;
        isConnected = true;

        smartPadClient.setFirstConnection(false);

        // Mode is reset on each new link so mode state and the charging flag from an earlier
        // session do not carry over.
        smartPadDeviceInfo.resetMode();

        smartPadClient.setAutoConnectDelay(2000);

        // A full authorize() runs when no pad is stored as paired or a pairing is in progress;
        // otherwise checkAuthorization() runs for the already paired pad.
        if(!preferences.hasPairedDevice()) {
            smartPadClient.authorize();
        } else if(isPairingProcessActive) {
            smartPadClient.authorize();
        } else {
            smartPadClient.checkAuthorization();
        }

        eventBus.post(SparkConnectionStatusEvent.INITIALIZED);
    }

    @Override
    public void onConnecting() {
        isConnecting = true;
    }

    @Override
    public void onDisconnected() {
        // This check must run before resetMode below, which sets the current mode back to READY; a
        // pad in REALTIME saves and exits live mode, while a live request not yet granted only
        // reports the error.
        if (smartPadDeviceInfo.getCurrentMode() == DeviceMode.REALTIME) {
            EventBusProvider.getAppEventBus().postSticky(LiveModeErrorEvent.DEVICE_DISCONNECTED);
            smartPadLiveMode.saveAndExit();
        } else if (isRealTimeRequested) {
            EventBusProvider.getAppEventBus().postSticky(LiveModeErrorEvent.DEVICE_DISCONNECTED);
        }

        isConnected = false;

        // Still connecting means the link never came up, so it is reported as a Bluetooth error;
        // otherwise an established link dropped, and note transfer and mode state are torn down.
        if (isConnecting) {
            isConnecting = false;
            eventBus.post(SparkConnectionStatusEvent.BLUETOOTH_ERROR);
        } else {
            smartPadFileSync.stopNoteTransfer();
            smartPadDeviceInfo.resetMode();
            eventBus.post(SparkConnectionStatusEvent.DISCONNECTED);
        }
    }

    /**
     * Forgets the stored pad only when one is stored, so repeated authorization errors post the
     * sticky error and the stop-service request once rather than for every error.
     */
    public void unpairDeviceIfNeeded() {
        if(preferences.hasPairedDevice()) {
            preferences.forgetPairedDevice();

            eventBus.postSticky(new SparkErrorEvent(5040));
            eventBus.post(new SparkStopServiceActionEvent());
        }
    }

    @Override
    public void onConnectionFailed() {
        eventBus.post(SparkConnectionStatusEvent.CONNECTION_FAILED);
    }

    @Override
    public void onAuthorizationSuccess() {
        smartPadClient.setAutoConnectDelay(2000);

        // The device info object is registered before the clock is set so onDateTimeSet reaches it
        // and starts the battery and firmware query chain; going through startCommand lets a
        // failed call be retried.
        smartPadClient.setSetDeviceInfoCallback(smartPadDeviceInfo);

        smartPadDeviceInfo.startCommand(() -> smartPadClient.setDateTime(System.currentTimeMillis()));
    }


    /**
     * Runs one job in priority order firmware update, live mode, page transfer, and clears the
     * flag it acts on so each request is used once. Firmware update needs isCharging, which
     * resetMode in onConnected clears, so it reflects a battery report received since then.
     */
    void onConnectionConfirmed() {
        if (isFirmwareUpdateRequested) {
            isFirmwareUpdateRequested = false;
            if (smartPadDeviceInfo.isCharging()) {
                startFirmwareUpdate();
            } else {
                EventBusProvider.getAppEventBus()
                        .post(new FirmwareUpdateProgressEvent(FirmwareUpdateProgressEvent.Status.DEVICE_NOT_CHARGING));
                smartPadClient.disconnect();
            }
        } else if (isRealTimeRequested) {
            isRealTimeRequested = false;
            smartPadDeviceInfo.requestLiveMode();
        } else {
            EventBusProvider.getSparkCommunicationEventBus().post(SparkRequestEvent.START_PAGE_TRANSFER);
        }
    }

    /**
     * Loads the bundled firmware image from assets fully into memory and passes it to the client;
     * START is posted only after updateFirmware returns. If the asset cannot be read,
     * FILE_NOT_FOUND is posted and the link is dropped.
     */
    private void startFirmwareUpdate() {
        final AssetManager assetManager = context.getAssets();
        final EventBus appEventBus = EventBusProvider.getAppEventBus();

        try {
            byte[] fwData;
            try (InputStream inputStream = assetManager.open("Columbia_MCU_C160923a.bin")) {
                fwData = IOUtils.toByteArray(inputStream);
            }
            smartPadClient.updateFirmware(
                    fwData,
                    new FirmwareUpdateCallback() {
                        @Override
                        public void onUpdateCompleted() {
                            appEventBus.post(
                                    new FirmwareUpdateProgressEvent(
                                            FirmwareUpdateProgressEvent.Status.FINISHED
                                    )
                            );
                            smartPadClient.setDateTime(System.currentTimeMillis());
                        }

                        @Override
                        public void onProgress(FwUpdateState fwUpdateState, int progress) {
                            appEventBus.post(new FirmwareUpdateProgressEvent(fwUpdateState, progress));
                        }

                        @Override
                        public void onError(SmartPadError smartPadError) {
                            Log.e(TAG, "updateFirmware: error: " + smartPadError.toString());
                            appEventBus.post(
                                    new FirmwareUpdateProgressEvent(
                                            FirmwareUpdateProgressEvent.Status.ERROR
                                    )
                            );
                            smartPadClient.disconnect();
                        }
                    }
            );
            appEventBus.post(
                    new FirmwareUpdateProgressEvent(
                            FirmwareUpdateProgressEvent.Status.START
                    )
            );
        } catch (IOException e) {
            e.printStackTrace();
            appEventBus.post(
                    new FirmwareUpdateProgressEvent(
                            FirmwareUpdateProgressEvent.Status.FILE_NOT_FOUND
                    )
            );

            smartPadClient.disconnect();
        }
    }

    /**
     * Posts the unpair event only for a stored pad and arms the guard; the delayed reset uses a
     * Handler bound to the calling thread's Looper, so this must run on a thread that has one.
     * Example: with the guard checked in onError, a second confirmation error 20 seconds later is
     * ignored, and one after 40 seconds posts again unless the pad type is VIPER.
     */
    private void postDeviceUnpairEvent() {
        if (preferences.hasPairedDevice()) {
            eventBus.post(new UnpairDeviceEvent());
            unpairDeviceEventSend = true;

            final boolean isViper = preferences.getDeviceType() == DeviceType.VIPER;
            final long clearSendTime = isViper ? UNAPIR_DEVICE_EVENT_CLEAR_SEND_TIME_VIPER : UNAPIR_DEVICE_EVENT_CLEAR_SEND_TIME;
            new Handler().postDelayed(() -> unpairDeviceEventSend = false, clearSendTime);
        }
    }

    @Override
    public void onUserConfirmationSuccess() {
        // Confirmation only counts while a pairing is in progress; posting it sticky lets a
        // subscriber that registers later still receive it.
        if (isPairingProcessActive) {
            eventBus.postSticky(SparkConnectionStatusEvent.CONNECTION_CONFIRMED);
        }
    }

    @Override
    public void onError(SmartPadError smartPadError) {
        // Errors meaning the pad no longer accepts this phone drop the stored pairing; a
        // confirmation timeout becomes sticky error 5031; an invalid state closes the link.
        switch (smartPadError) {
            case ERROR_CENTRAL_IS_NOT_RECOGNIZED:
            case ERROR_NOT_AUTH_FOR_DATA_SESSION:
            case ERROR_DEVICE_NOT_RECOGNIZED_AND_IN_USER_CONFIRMATION:
                unpairDeviceIfNeeded();
                break;
            case ERROR_USER_CONFIRMATION_TIMEOUT:
                eventBus.postSticky(new SparkErrorEvent(5031));
                break;
            case ERROR_INVALID_STATE:
                smartPadClient.disconnect();
                break;
            case ERROR_DEVICE_IN_USER_CONFIRMATION:
                if (!isPairingProcessActive) {
                    boolean isNewDevice = !smartPadDeviceInfo.isDeviceNameEqualTo(DeviceType.COLUMBIA_CONSUMER.name()) ||
                            !smartPadDeviceInfo.isDeviceNameEqualTo(DeviceType.DISCOVERY.name());
                    smartPadClient.setAutoConnectDelay(AUTOCONNECT_DELAY_IN_MILIS);
                    // When isNewDevice holds, the link is closed, forced unless the pad's name is
                    // DISCOVERY, and the unpair event is posted once per guard window.
                    if (isNewDevice) {
                        if (!smartPadDeviceInfo.isDeviceNameEqualTo(DeviceType.DISCOVERY.name())) {
                            smartPadClient.forceDisconnect(true);
                        } else {
                            smartPadClient.disconnect();
                        }
                    }
                    if (!unpairDeviceEventSend) {
                        postDeviceUnpairEvent();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing until setReady(true) or while a link is up; it does not check isConnecting.
     */
    public void connect() {
        if (isReady && !isConnected) {
            smartPadClient.connect(deviceAddress);
        }
    }

    void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    String getDeviceAddress() {
        return deviceAddress;
    }

    void setSmartPadClient(SmartPadClient smartPadClient) {
        this.smartPadClient = smartPadClient;
    }

    public void setRealTimeRequested(boolean realTimeRequested) {
        this.isRealTimeRequested = realTimeRequested;
    }

    public boolean isRealTimeRequested() {
        return isRealTimeRequested;
    }

    void setFirmwareUpdateRequested(boolean firmwareUpdateRequested) {
        this.isFirmwareUpdateRequested = firmwareUpdateRequested;
    }

    boolean isReady() {
        return isReady;
    }

    /**
     * True only when both addresses are known and differ, e.g. stored "A" with argument "B"; a
     * null on either side or the same address gives false.
     */
    boolean isPairDeviceEvent(String deviceAddress) {
        return this.deviceAddress != null && deviceAddress != null && !this.deviceAddress.equals(deviceAddress);
    }

    /**
     * Dropping readiness also cancels a pending live mode request.
     */
    public void setReady(boolean ready) {
        isReady = ready;
        if (!ready) {
            isRealTimeRequested = false;
        }
    }

    public void setPairingProcessActive(boolean pairingProcessActive) {
        isPairingProcessActive = pairingProcessActive;
    }

    public boolean isPairingProcessActive() {
        return isPairingProcessActive;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Clears every state flag but keeps the device address, the client and the unpair guard.
     */
    public void reset() {
        isConnected = false;
        isConnecting = false;
        isPairingProcessActive = false;
        isReady = false;
        isRealTimeRequested = false;
        isFirmwareUpdateRequested = false;
    }
}
