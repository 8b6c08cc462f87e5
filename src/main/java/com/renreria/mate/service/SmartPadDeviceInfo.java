/*
 * Answers the pad's info and settings callbacks and drives the query chain after authorization:
 * each reply starts the next request, from clock to battery to BLE firmware to MCU firmware, after
 * which CONNECTION_CONNECTED is posted. Commands go through startCommand, which remembers the last
 * one so onError can re-run it after 50 ms, up to three times before disconnecting. Mode changes
 * take two steps: a request method records the wanted mode only when the client accepts the
 * switch, and onModeSwitched makes it current and sets up the stroke transform.
 */
package com.renreria.mate.service;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;

import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.controller.SparkConfig;
import com.renreria.mate.controller.SparkDataProcessor;
import com.renreria.mate.event.SparkBatteryInfoRetrievedEvent;
import com.renreria.mate.event.SparkBatteryLowEvent;
import com.renreria.mate.event.SparkConnectionStatusEvent;
import com.renreria.mate.event.SparkRequestCompletedEvent;
import com.renreria.mate.event.livemode.LiveModeStatusEvent;
import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.smartpad.SmartPadClient;
import com.renreria.smartpad.callbacks.GetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.SetSmartPadInfoCallback;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

class SmartPadDeviceInfo implements GetSmartPadInfoCallback, SetSmartPadInfoCallback {

    private static final boolean DEBUG = false;

    private static final String TAG = "SparkController SGDI";

    private static final String DATA_KEY_FW_VERSION_BLE = "fw_version_ble";

    private static final String DATA_KEY_FW_VERSION_MCU = "fw_version_mcu";

    private static final int CHARACTERISTIC_FILE_TRANSFER_NOTIFY = 0;

    private static final int MAX_RETRY_COUNT = 3;

    private final EventBus eventBus;

    private final SparkDataProcessor sparkDataProcessor;

    private final DevicePreferences preferences;

    private SmartPadClient smartPadClient;

    private String deviceName;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US);

    /**
     * Charging state from the most recent battery report; resetMode clears it.
     */
    private boolean isCharging = false;

    /**
     * True while a low battery event may be posted. Cleared after posting to avoid sending it many times
     */
    private boolean postLowBatteryEvent = true;

    /**
     * currentMode is what the pad is in, requestedMode what the last accepted switch asked for,
     * lastMode the mode before the most recent change.
     */
    private DeviceMode currentMode = DeviceMode.READY;

    private DeviceMode requestedMode = currentMode;

    private DeviceMode lastMode = currentMode;

    /**
     * Bound to the Looper of the thread that builds this object; retries and delayed disconnects
     * run there.
     */
    private Handler retryCommandHandler = new Handler();

    private Runnable currentCommand;

    private int retryCount = 0;

    SmartPadDeviceInfo(Context context, SparkDataProcessor sparkDataProcessor) {
        this.sparkDataProcessor = sparkDataProcessor;
        eventBus = EventBusProvider.getSparkCommunicationEventBus();
        preferences = Preferences.getDevicePreferences(context);
    }

    /**
     * Stores the command before running it so onError can repeat it, and zeroes the retry count
     * after run returns, so each new command starts with a full set of retries.
     */
    void startCommand(Runnable command) {
        currentCommand = command;
        currentCommand.run();
        retryCount = 0;
    }

    @Override
    public void onDateTimeSet() {
        startCommand(() -> smartPadClient.getBatteryState());
    }

    @Override
    public void onBatteryStatusReceived(int percent, boolean isCharging) {
        persistBatteryState(percent, isCharging);

        startCommand(() -> smartPadClient.getFirmwareVersion(FirmwareType.BLE));
    }

    @Override
    public void onDeviceNameReceived(String deviceName) {}

    @Override
    public void onDeviceIdReceived(String deviceID) {}

    @Override
    public void onElectronicSerialNumberReceived(String esn) {}

    @Override
    public void onFirmwareVersionReceived(FirmwareType firmwareType, String firmwareVersion) {
        // The patterns use only argument {1}, so each call yields just the version string. The BLE
        // version is stored alone, then the MCU reply appends a dash and its version to it; this
        // relies on the BLE reply coming first, which the query chain ensures.
        StringBuilder data = new StringBuilder();
        if (firmwareType == FirmwareType.BLE) {
            data.append(MessageFormat.format("{1}", DATA_KEY_FW_VERSION_BLE, firmwareVersion, "N/A"));

            startCommand(() -> smartPadClient.getFirmwareVersion(FirmwareType.MCU));
        } else if (firmwareType == FirmwareType.MCU) {
            data.append(preferences.getDeviceFirmwareVersion());
            data.append(MessageFormat.format("-{1}", DATA_KEY_FW_VERSION_MCU, firmwareVersion, "N/A"));
            eventBus.postSticky(SparkConnectionStatusEvent.CONNECTION_CONNECTED);
        }
        preferences.setDeviceFirmwareVersion(data.toString());
    }

    @Override
    public void onParamValueReceived(SmartPadParameter smartPadParameter, int value) {}

    @Override
    public void onSupportedParamsReceived(TreeMap<Short, Integer> supportedParams) {}

    @Override
    public void onParamSet() {
        eventBus.postSticky(SparkConnectionStatusEvent.CONNECTION_CONNECTED);
    }

    @Override
    public void onDeviceModeReceived(DeviceMode deviceMode) {}

    @Override
    public void onNoteSizeReceived(int width, int height) {}

    /**
     * Fires once per low spell: at or below the SparkConfig level and not charging it posts and
     * disarms; only a reading above the level re-arms it, so charging alone does not.
     */
    private void postLowBatteryEvent(int percent, boolean isCharging) {
        boolean lowBattery = percent <= SparkConfig.BATTERY_LEVEL_NOTIFICATION_VALUE;

        if(!lowBattery) {
            postLowBatteryEvent = true;
        }

        if(lowBattery && postLowBatteryEvent && !isCharging) {
            postLowBatteryEvent = false;
            eventBus.postSticky(new SparkBatteryLowEvent());
        }
    }

    @Override
    public void onDateTimeReceived(long currentTime) {
        Date date = new Date(currentTime);
        dateFormat.format(date);
    }

    /**
     * Axes are swapped on storage to match the 90 degree rotation in updateDataProcessorConfig. A4
     * is chosen only when stored width times the ratio equals the A5 height exactly, otherwise A5
     * is kept; VIPER pads use half the DP factor.
     */
    public void persisNoteSize(int noteWidth, int noteHeight) {
        final boolean isViper = preferences.getDeviceType() == DeviceType.VIPER;
        final float ratio = isViper ? SparkConfig.DP_FACTOR / 2 : SparkConfig.DP_FACTOR;
        final int width = noteHeight;
        final int height = noteWidth;
        preferences.setWidth(width);
        preferences.setHeight(height);
        int widthDP = SparkConfig.A5_WIDTH_DP;
        int heightDP = SparkConfig.A5_HEIGHT_DP;
        if (width * ratio == heightDP) {
            widthDP = SparkConfig.A4_WIDTH_DP;
            heightDP = SparkConfig.A4_HEIGHT_DP;
        }
        preferences.setWidthDP(widthDP);
        preferences.setHeightDP(heightDP);
    }

    /**
     * Evaluates the low battery rule with the new reading before storing the charging flag.
     */
    public void persistBatteryState(int percent, boolean isCharging) {
        preferences.setDeviceLastBatteryLevel(percent);
        SparkBatteryInfoRetrievedEvent event = new SparkBatteryInfoRetrievedEvent(percent, isCharging);
        eventBus.postSticky(event);

        postLowBatteryEvent(percent, isCharging);

        this.isCharging = isCharging;
    }

    @Override
    public void onError(SmartPadError smartPadError) {
        // Not-connected and no-files errors abandon the command without retry. Otherwise failures
        // one to three re-run it after 50 ms, and the fourth, or any error with no command,
        // schedules a disconnect and zeroes the count. Retries run the command directly, not via
        // startCommand, so the count is not reset between them.
        if (smartPadError == SmartPadError.ERROR_DEVICE_NOT_CONNECTED ||
                smartPadError == SmartPadError.ERROR_NO_FILES_IN_MEMORY) {
            currentCommand = null;
        } else if (retryCount >= MAX_RETRY_COUNT || currentCommand == null) {
            retryCommandHandler.postDelayed(
                    () -> smartPadClient.disconnect(),
                    50L
            );
            retryCount = 0;
        } else {
            retryCommandHandler.postDelayed(currentCommand, 50L);
            retryCount++;
        }
    }

    /**
     * Saves the name that requestSetDeviceName recorded when its call succeeded.
     */
    @Override
    public void onDeviceNameSet() {
        saveDeviceName(deviceName);
    }

    public void saveDeviceName(String deviceName) {
        this.deviceName = deviceName;
        preferences.setDeviceName(deviceName);
        // the pad has the name now
        preferences.setDeviceNameChanged(false);
    }

    @Override
    public void onAllFilesDeleted() {
        eventBus.postSticky(SparkRequestCompletedEvent.MEMORY_FORMAT);
    }

    @Override
    public void onResetToDefaultsCompleted() {}

    @Override
    public void onModeSwitched(DeviceMode deviceMode) {
        // The new mode comes from requestedMode, not from the callback argument. Leaving REALTIME
        // for READY closes the link; entering file transfer sets up the transform and starts a
        // sync; entering REALTIME sets it up and tells the app live mode started.
        lastMode = currentMode;
        currentMode = requestedMode;

        boolean exitingLiveMode = lastMode == DeviceMode.REALTIME && currentMode == DeviceMode.READY;

        if (exitingLiveMode) {
            smartPadClient.disconnect();
        } else if (currentMode == DeviceMode.FILETRANSFER) {
            updateDataProcessorConfig();
            startCommand(() -> smartPadClient.sync(true));
        } else if (currentMode == DeviceMode.REALTIME) {
            updateDataProcessorConfig();
            EventBusProvider.getAppEventBus().post(LiveModeStatusEvent.START);
        }
    }

    /**
     * Maps pad coordinates to editor DP: rotate 90 degrees about the origin, scale by the smaller
     * axis ratio so the whole note fits, then shift so the centres match. Example: stored width
     * 100, height 200, wdp 50, hdp 200 give scale 0.5; the rect (0,0,200,100) rotates to
     * (-100,0,0,200), scales to (-50,0,0,100) with centre (-25,50), and target centre (25,100)
     * gives dx 50, dy 50, so the note lands at (0,50,50,150).
     */
    private void updateDataProcessorConfig() {
        float width = preferences.getWidth();
        float height = preferences.getHeight();
        float minX = 0;
        float minY = 0;

        float wdp = preferences.getWidthDP();
        float hdp = preferences.getHeightDP();

        float hr = hdp / height; // height ratio
        float wr = wdp / width; // width ratio
        float scale = Math.min(wr, hr);

        Matrix matrix = new Matrix();

        // note surface before the 90 degree rotation
        RectF noteSurface = new RectF(minX, minY, height, width);
        RectF surfaceEditorPadPixels = new RectF(minX, minY, wdp, hdp);

        matrix.setRotate(90);
        matrix.postScale(scale, scale);
        matrix.mapRect(noteSurface);

        float dx = surfaceEditorPadPixels.centerX() - noteSurface.centerX();
        float dy = surfaceEditorPadPixels.centerY() - noteSurface.centerY();

        matrix.postTranslate(dx, dy);

        sparkDataProcessor.setDeviceConfig(preferences.getDeviceType(), matrix);
    }

    /**
     * Also forgets the pending command so a later error does not re-run a command from the
     * previous session.
     */
    void resetMode() {
        lastMode = currentMode;
        requestedMode = DeviceMode.READY;
        currentMode = DeviceMode.READY;
        isCharging = false;

        currentCommand = null;
    }

    /**
     * Goes through startCommand so a failed call is retried; requestedMode changes only when the
     * client accepts the switch.
     */
    void requestReadyMode() {
        startCommand(() -> {
            boolean switched = smartPadClient.switchStateToReady();
            if (switched) {
                requestedMode = DeviceMode.READY;
            }
        });
    }

    void requestLiveMode() {
        startCommand(() -> {
            boolean switched = smartPadClient.switchStateToRealTime();
            if (switched) {
                requestedMode = DeviceMode.REALTIME;
            }
        });
    }

    void requestFileTransferMode() {
        startCommand(() -> {
            boolean switched = smartPadClient.switchStateToFileTransfer();
            if (switched) {
                requestedMode = DeviceMode.FILETRANSFER;
            }
        });
    }

    void requestSetDeviceName(String deviceName) throws UnsupportedEncodingException {
        startCommand(() -> {
            boolean isSet = false;
            try {
                isSet = smartPadClient.setDeviceName(deviceName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (isSet) {
                this.deviceName = deviceName;
            }
        });
    }

    DeviceMode getCurrentMode() {
        return currentMode;
    }

    public boolean isCharging() {
        return isCharging;
    }

    /**
     * False while no name is known; callers must pass a non-null name.
     */
    boolean isDeviceNameEqualTo(String deviceName) {
        return this.deviceName != null && deviceName.equals(this.deviceName);
    }

    void setSmartPadClient(SmartPadClient smartPadClient) {
        this.smartPadClient = smartPadClient;
    }
}
