/*
 * Connects the app to a paired smart pad over Bluetooth and routes event-bus requests to it. The
 * constructor builds four collaborators that share one SparkDataProcessor. initClient creates a
 * SmartPadClient from the factory, gives it to the connection, device-info and file-sync helpers,
 * registers them as its callbacks and connects. The @Subscribe handlers turn connect, disconnect,
 * stop, page-transfer, naming, live-mode and firmware-update requests into calls on the client or
 * those helpers. stop() undoes initClient, and deactivate() also leaves the event buses. The app
 * ID is kept as 12 uppercase hex characters and converted to 6 bytes whenever a client is built.
 */
package com.renreria.mate.service;

import android.content.Context;
import android.util.Log;

import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.controller.SparkDataProcessor;
import com.renreria.mate.event.FirmwareUpdateStatusEvent;
import com.renreria.mate.event.PairNewDeviceEvent;
import com.renreria.mate.event.SparkDisconnectActionEvent;
import com.renreria.mate.event.SparkErrorEvent;
import com.renreria.mate.event.SparkNameRetrievedEvent;
import com.renreria.mate.event.SparkRequestEvent;
import com.renreria.mate.event.SparkStopServiceActionEvent;
import com.renreria.mate.event.SparkWriteCurrentTimeEvent;
import com.renreria.mate.event.SparkWriteNameEvent;
import com.renreria.mate.event.UnpairDeviceRequested;
import com.renreria.mate.event.livemode.LiveModeErrorEvent;
import com.renreria.mate.event.livemode.LiveModeStatusEvent;
import com.renreria.mate.event.livemode.StartFragmentLiveModeEvent;
import com.renreria.mate.persistence.AppPreferences;
import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.util.Utils;
import com.renreria.smartpad.SmartPadClient;
import com.renreria.smartpad.callbacks.SmartPadEventsCallback;
import com.renreria.smartpad.clients.SmartPadClientFactory;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.SmartPadError;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SparkController implements SmartPadEventsCallback {

    private static final String TAG = SparkController.class.getSimpleName();
    /**
     * Constant false, so every log call guarded by it is removed and only the unguarded
     * Bluetooth-unavailable log is written.
     */
    private static final boolean DEBUG = false;

    private Context context;
    private DeviceType deviceType;
    private boolean isBluetoothAvailable;

    /**
     * Twelve-character uppercase hex form of the 6-byte app ID. It is null until start(), a
     * connect event or initClient sets it, and it is stored only when saveCurrentAppID is called.
     */
    private String appID;

    /**
     * Non-null only between initClient and stop(); start() and checkActiveConnection use null to
     * mean that no client has been built.
     */
    private SmartPadClient smartPadClient;
    private final EventBus sparkCommunicationEventBus;
    private final DevicePreferences devicePreferences;
    private final AppPreferences appPreferences;
    private final SparkDataProcessor sparkDataProcessor;

    private final SmartPadLiveMode smartPadLiveMode;
    private final SmartPadFileSync smartPadFileSync;
    private final SmartPadDeviceInfo smartPadDeviceInfo;
    private final SmartPadConnection smartPadConnection;

    SparkController(Context context) {
        this.context = context;
        sparkCommunicationEventBus = EventBusProvider.getSparkCommunicationEventBus();
        // Subscribes this instance to the Bluetooth, spark-communication and stroke-data buses, so
        // any handler below may be called from any of them.
        registerEvents();

        devicePreferences = Preferences.getDevicePreferences(context);
        appPreferences = Preferences.getAppPreferences(context);
        sparkDataProcessor = new SparkDataProcessor();

        smartPadLiveMode = new SmartPadLiveMode(context, sparkDataProcessor);
        smartPadFileSync = new SmartPadFileSync(context, sparkDataProcessor);
        smartPadDeviceInfo = new SmartPadDeviceInfo(context, sparkDataProcessor);

        // The connection helper gets the other three helpers so that it can drive them as the
        // connection state changes.
        smartPadConnection = new SmartPadConnection(context, smartPadFileSync, smartPadDeviceInfo, smartPadLiveMode);
        isBluetoothAvailable = true;
    }

    public void saveCurrentAppID() {
        this.appPreferences.setApplicationId(appID);
    }

    public void onConnectionConfirmed() {
        smartPadConnection.onConnectionConfirmed();
    }

    boolean isTransferringPages() {
        return smartPadFileSync.isTransferringPages();
    }

    boolean isPairingProcessActive() {
        return smartPadConnection.isPairingProcessActive();
    }

    private void registerEvents() {
        EventBusProvider.getBluetoothEventBus().register(this);
        EventBusProvider.getSparkCommunicationEventBus().register(this);
        EventBusProvider.getStrokeDataHandlingEventBus().register(this);
    }

    private void unregisterEvents() {
        EventBusProvider.getBluetoothEventBus().unregister(this);
        EventBusProvider.getSparkCommunicationEventBus().unregister(this);
        EventBusProvider.getStrokeDataHandlingEventBus().unregister(this);
    }

    /**
     * init Spark client for the given device and connect to it
     */
    private void initClient(DeviceType deviceType, String deviceAddress, boolean setPairingProcessActive) {
        if (deviceType != null && deviceAddress != null) {
            if (DEBUG) Log.d(TAG, "initClient:" + " type: " + deviceType + " address: " + deviceAddress);
            this.deviceType = deviceType;
            if (appID == null) {
                appID = getEncodedAppId(generateAppId());
            }
            byte[] appId = getAppIdBytes(appID);
            smartPadClient = SmartPadClientFactory.createClient(context, deviceType, appId);
            // Any stored app ID is treated as an existing pairing, and a freshly generated one is
            // treated the same way.
            smartPadClient.setFirstConnection(false);

            smartPadConnection.setDeviceAddress(deviceAddress);
            smartPadConnection.setSmartPadClient(smartPadClient);
            smartPadDeviceInfo.setSmartPadClient(smartPadClient);
            smartPadFileSync.setSmartPadClient(smartPadClient);

            smartPadClient.setConnectionCallback(smartPadConnection);
            smartPadClient.setHandshakeCallback(smartPadConnection);
            smartPadClient.setGetDeviceInfoCallback(smartPadDeviceInfo);
            smartPadClient.setSetDeviceInfoCallback(smartPadDeviceInfo);
            // File sync passes its own handler along with the callback, so sync callbacks reach it
            // through that handler.
            smartPadClient.setSyncCallback(smartPadFileSync, smartPadFileSync.getSyncHandler());
            smartPadClient.setRealTimeCallback(smartPadLiveMode);

            smartPadClient.setSmartPadEventsCallback(this);
            smartPadClient.setAutoConnect(true);

            // Marking the connection ready and setting the pairing flag must both happen before
            // connect(), which may depend on them.
            smartPadConnection.setReady(true);

            smartPadConnection.setPairingProcessActive(setPairingProcessActive);

            smartPadConnection.connect();
        }
    }

    /**
     * Does nothing when no client exists, so repeated calls are harmless.
     */
    public void stop() {
        if (smartPadClient != null) {
            smartPadFileSync.stopNoteTransfer();

            // finish all the actions
            if (smartPadDeviceInfo.getCurrentMode() == DeviceMode.REALTIME) {
                // Posted sticky so that a live-mode screen subscribing later still sees the
                // disconnect; onLiveModeStartRequested removes it again.
                EventBusProvider.getAppEventBus().postSticky(LiveModeErrorEvent.SERVICE_DISCONNECTED);
                smartPadLiveMode.saveAndExit();
            }

            // destroy the connection
            smartPadConnection.reset();
            smartPadFileSync.reset();
            smartPadLiveMode.reset();
            smartPadDeviceInfo.resetMode();

            // Helpers and callbacks are detached before the client is stopped, so the stopping
            // client can no longer call back into helpers that have just been reset.
            smartPadConnection.setSmartPadClient(null);
            smartPadDeviceInfo.setSmartPadClient(null);
            smartPadFileSync.setSmartPadClient(null);

            smartPadClient.setConnectionCallback(null);
            smartPadClient.setHandshakeCallback(null);
            smartPadClient.setGetDeviceInfoCallback(null);
            smartPadClient.setSetDeviceInfoCallback(null);
            smartPadClient.setSyncCallback(null);
            smartPadClient.setRealTimeCallback(null);
            smartPadClient.setSmartPadEventsCallback(null);

            smartPadClient.stop();
            // Clearing the field lets the next start() or connect event build a fresh client.
            smartPadClient = null;
        }
    }

    /**
     * Both branches set true, so the result is always true. A client is built only when a paired
     * device is stored and no client exists yet, and it reuses the stored app ID and does not mark
     * pairing active.
     */
    public boolean start() {
        boolean isReady = false;
        if (devicePreferences.hasPairedDevice() && smartPadClient == null) {
            appID = appPreferences.getApplicationId();
            initClient(devicePreferences.getDeviceType(), devicePreferences.getDeviceAddress(), false);
            isReady = true;
        } else {
            isReady = true;
        }
        return isReady;
    }

    @Subscribe
    public void onEvent(SparkConnectActionEvent event) {
        if (DEBUG) Log.d(TAG, "onEvent(SparkConnectActionEvent)");

        if (event != null && isBluetoothAvailable) {
            // A new client is built when none exists, when the connection helper accepts the
            // event's address, or when a restart is asked for. Otherwise the existing client just
            // reconnects.
            if (checkActiveConnection(event)) {
                stop();
                // A fresh app ID also marks pairing as active in initClient, because the third
                // argument is the same flag.
                if (event.generateAppID) {
                    // Generate new appID
                    appID = getEncodedAppId(generateAppId());
                } else {
                    appID = appPreferences.getApplicationId();
                }

                initClient(event.deviceType, event.deviceAddress, event.generateAppID);
            } else {
                smartPadConnection.connect();
            }
        } else {
            Log.d(TAG, "onEvent(SparkConnectActionEvent) isBluetoothAvailable: " + isBluetoothAvailable);
        }
    }

    /**
     * The three conditions are tried in order, so isPairDeviceEvent is reached only when a client
     * exists.
     */
    private boolean checkActiveConnection(SparkConnectActionEvent event) {
        return smartPadClient == null || smartPadConnection.isPairDeviceEvent(event.deviceAddress) || event.restartCurrentConnection;
    }

    @Subscribe
    public void onEvent(SparkDisconnectActionEvent event) {
        if (DEBUG) Log.d(TAG, "onEvent(SparkDisconnectActionEvent)");

        // Without reconnect the whole client is torn down. With reconnect the client is kept,
        // auto-connect stays on, and only the link is dropped.
        if (!event.reconnect) {
            stop();
        } else {
            // Cleared first so that a transfer cut by the disconnect does not block a later page
            // transfer, live mode or firmware update.
            smartPadFileSync.setTransferringPages(false); // reset the state of transferring
            if (smartPadClient != null) {
                smartPadClient.setAutoConnect(event.reconnect);
                smartPadClient.disconnect();
            }
        }
    }

    @Subscribe
    public void onEvent(SparkStopServiceActionEvent event) {
        if (DEBUG) Log.d(TAG, "onEvent(SparkStopServiceActionEvent)");

        stop();
    }

    @Subscribe
    public void onEvent(SparkRequestEvent event) {
        switch (event) {
            case REQUEST_DEVICE_INFO:
                executeDeviceInfoCommand();
                break;
            case START_PAGE_TRANSFER:
                startPageTransfer();
                break;
            case REQUEST_MEMORY_FORMAT:
                // Called on smartPadClient without a null check, as is setDateTime in the
                // current-time handler.
                smartPadClient.deleteAllFiles();
                break;
        }
    }

    /**
     * Formats each byte as two uppercase hex digits, with negative bytes taken as unsigned: {0x0A,
     * -1} gives "0AFF". Six bytes give 12 characters.
     */
    private String getEncodedAppId(byte[] appId) {
        StringBuilder appIdHex = new StringBuilder();
        for (byte b : appId) {
            String hex = String.format("%02X", b);
            appIdHex.append(hex);
        }
        return appIdHex.toString();
    }

    /**
     * SecureRandom fills 6 bytes, which is the length getAppIdBytes reads back.
     */
    private byte[] generateAppId() {
        byte[] appId;
        SecureRandom sr = new SecureRandom();
        appId = new byte[6];
        sr.nextBytes(appId);
        return appId;
    }

    /**
     * Parses each two-character pair as base 16 and keeps the low byte: "0AFF…" gives 10, then
     * "FF" = 255 becomes -1. This reverses getEncodedAppId. The string needs at least 12
     * characters, or substring throws.
     */
    private byte[] getAppIdBytes(String appIdHex) {
        byte[] appId = new byte[6];
        for (int i = 0; i < appId.length; i++) {
            appId[i] = Long.valueOf(appIdHex.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return appId;
    }

    private void startPageTransfer() {
        // A request that arrives while a transfer is running is ignored, so a transfer is never
        // started twice.
        if (!smartPadFileSync.isTransferringPages()) {
            smartPadFileSync.startNewPageTransfer();
            // smartPadDeviceInfo is registered as the device-info callback again before
            // file-transfer mode is requested, so that it receives the mode reply.
            smartPadClient.setGetDeviceInfoCallback(smartPadDeviceInfo);
            smartPadDeviceInfo.requestFileTransferMode();
        }
    }

    private void executeDeviceInfoCommand() {
        new DeviceInfoCommandChain(deviceType, smartPadClient, new DeviceInfoCommandChain.OnDeviceInfoCommandChainFinished() {
            @Override
            public void onDeviceInfoCommandChainFinished(String name, long datetime, int noteWidth, int noteHeight, String bleFwVersion, String mcuFwVersion) {
                smartPadClient.setGetDeviceInfoCallback(smartPadDeviceInfo);
                smartPadClient.setSetDeviceInfoCallback(smartPadDeviceInfo);

                devicePreferences.setDeviceAddress(smartPadConnection.getDeviceAddress());
                devicePreferences.setDeviceType(deviceType);
                smartPadDeviceInfo.onDateTimeReceived(datetime);
                smartPadDeviceInfo.persisNoteSize(noteWidth, noteHeight);
                // Both versions are kept in one string joined by a dash: "1.2" and "3.4" are
                // stored as "1.2-3.4".
                devicePreferences.setDeviceFirmwareVersion(bleFwVersion + "-" + mcuFwVersion);

                smartPadDeviceInfo.saveDeviceName(name);
                // Posted sticky so that a subscriber registering after the chain ends still gets
                // the name.
                EventBusProvider.getSparkCommunicationEventBus().postSticky(new SparkNameRetrievedEvent(name));
            }

            @Override
            public void onError(SmartPadError smartPadError) {
                EventBusProvider.getSparkCommunicationEventBus().postSticky(new SparkErrorEvent(5032));
            }
        });
    }

    @Subscribe
    public void onEvent(UnpairDeviceRequested event) {
        smartPadConnection.unpairDeviceIfNeeded();
    }

    @Subscribe
    public void onEvent(SparkWriteNameEvent event) {
        String newDeviceName = event.get();

        // The name is sent only when it differs from the known one. An encoding failure is only
        // printed, and the name is left unchanged.
        if (!smartPadDeviceInfo.isDeviceNameEqualTo(newDeviceName)) {
            try {
                smartPadDeviceInfo.requestSetDeviceName(event.get());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe
    public void onEvent(SparkWriteCurrentTimeEvent event) {
        smartPadClient.setDateTime(System.currentTimeMillis());
    }

    /**
     * ASYNC mode delivers on a background thread, so the progress event is re-posted to the
     * communication bus without blocking the poster.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SparkNoteTransferredEvent event) {
        sparkCommunicationEventBus.post(event.progressEvent);
    }

    @Override
    public void onBatteryStateEventReceived(int level, boolean charging) {
        if (DEBUG) Log.d(TAG, "onBatteryStateEventReceived: " + level + ", Charging: " + charging);
        smartPadDeviceInfo.persistBatteryState(level, charging);
    }

    @Override
    public void onButtonPressedEventReceived() {
        if (DEBUG) Log.d(TAG, "button pressed");
        // A button press while the pad is in real-time mode saves the current live note without
        // leaving live mode.
        if (smartPadDeviceInfo.getCurrentMode().equals(DeviceMode.REALTIME)) {
            smartPadLiveMode.save();
        }
    }

    @Override
    public void onBarcodeScanRecord(byte[] data) {

    }

    @Subscribe
    public void onRequestLiveModeEvent(LiveModeStatusEvent event) {
        switch (event) {
            case REQUEST_START:
                onLiveModeStartRequested();
                break;
            case EXIT:
                onLiveModeExit();
                break;
        }
    }

    @Subscribe
    public void onRequestFirmwareUpdateEvent(FirmwareUpdateStatusEvent event) {

        if (event == FirmwareUpdateStatusEvent.REQUEST_START) {
            requestFirmwareUpdate();
        }
    }

    private void requestFirmwareUpdate() {

        EventBus appEventBus = EventBusProvider.getAppEventBus();

        // A firmware update is refused during a page sync. Otherwise the request is only flagged
        // on the connection helper and reported as pending.
        if (smartPadFileSync.isTransferringPages()) {
            appEventBus.post(FirmwareUpdateStatusEvent.REQUEST_FAILED_SYNC_IN_PROGRESS);
        } else {
            appEventBus.post(FirmwareUpdateStatusEvent.REQUEST_PENDING);
            smartPadConnection.setFirmwareUpdateRequested(true);
        }
    }

    /**
     * The real-time request flag is cleared in every case. The pad is told to save and return to
     * ready mode only when a client exists, it is in real-time mode and Bluetooth is on.
     */
    private void onLiveModeExit() {
        if (smartPadConnection.isRealTimeRequested()) {
            smartPadConnection.setRealTimeRequested(false);
        }

        if (smartPadClient != null && smartPadDeviceInfo.getCurrentMode() == DeviceMode.REALTIME) {
            if (Utils.isBluetoothEnabled(context)) {
                smartPadLiveMode.saveAndExit();
                smartPadConnection.setRealTimeRequested(false);
                smartPadDeviceInfo.requestReadyMode();
            }
        }
    }

    private void onLiveModeStartRequested() {
        EventBus appEventBus = EventBusProvider.getAppEventBus();

        // Live mode is refused while pages are syncing. Otherwise any stale sticky live-mode error
        // is removed before the live screen is started and a temporary note is prepared.
        if (smartPadFileSync.isTransferringPages()) {
            smartPadConnection.setRealTimeRequested(false);
            appEventBus.post(LiveModeErrorEvent.SYNC_IN_PROGRESS);
        } else {
            appEventBus.removeStickyEvent(LiveModeErrorEvent.class);
            smartPadConnection.setRealTimeRequested(true);
            appEventBus.post(new StartFragmentLiveModeEvent());
            smartPadLiveMode.initTempNote();
        }
    }

    @Subscribe
    public void onPairNewDeviceEvent(PairNewDeviceEvent event) {
        smartPadConnection.setPairingProcessActive(event.active);
    }

    /**
     * Stops the client first and then leaves all three buses, so no handler runs after this call.
     */
    void deactivate() {
        stop();
        unregisterEvents();
    }
}
