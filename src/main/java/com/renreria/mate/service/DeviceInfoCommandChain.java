package com.renreria.mate.service;

import android.os.Handler;
import androidx.annotation.NonNull;

import com.renreria.smartpad.SmartPadClient;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;

/**
 * A utility class to chain some commands needed to get device's information.
 */
public class DeviceInfoCommandChain extends SimpleGetDeviceInfoCallback {

    /**
     * Set to true for debugging.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "DeviceInfoCommandChain";
    /**
     * The maximum times of retry when a command fails. Once reached the limit, the device will be disconnected.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * The characteristic to enable or disable file transfer notification.
     */
    private static final int CHARACTERISTIC_FILE_TRANSFER_NOTIFY = 0;
    /**
     * The handler for retry command.
     */
    private Handler retryCommandHandler = new Handler();

    /**
     * The current retry count for executing a request command failed.
     */
    private int retryCount = 0;
    private String deviceName;
    private long timestamp;
    private int noteWidth;
    private int noteHeight;
    private String bleFV;
    private String mcuFV;
    private DeviceType deviceType;
    /**
     * The client object to send chained commands.
     */
    private SmartPadClient client;
    private OnDeviceInfoCommandChainFinished callback;
    /**
     * Helper field for the current 'request' runnable, useful when a request fails so we can retry the command.
     */
    private Runnable currentCommand;

    /**
     * Constructor for {@link DeviceInfoCommandChain} that execute a chain of commands.
     *
     * @param client A {@link SmartPadClient} that has been connected, so the chained commands could be sent.
     */
    public DeviceInfoCommandChain(@NonNull DeviceType deviceType, @NonNull SmartPadClient client,
        @NonNull OnDeviceInfoCommandChainFinished callback) {
        this.client = client;
        this.callback = callback;
        this.deviceType = deviceType;

        // Registers for both get and set replies, so each reply triggers the next step. The chain
        // runs: set time, read time, file-transfer reporting (non-Discovery only), name, note
        // size, BLE firmware, MCU firmware.
        this.client.setGetDeviceInfoCallback(this);
        this.client.setSetDeviceInfoCallback(this);

        // The first command does not go through startCommand, but retryCount already starts at 0.
        currentCommand = () -> this.client.setDateTime(System.currentTimeMillis());
        currentCommand.run();
    }

    /**
     * Start executing a command, the command will be recorded in case we need to re-execute it if it fails when response received.
     *
     * @param command The command to be executed.
     */
    private void startCommand(Runnable command) {
        currentCommand = command;
        currentCommand.run();

        // reset retry count for each success command.
        retryCount = 0;
    }

    @Override
    public void onDateTimeSet() {
        startCommand(() -> {
            client.getDateTime();
        });
    }

    @Override
    public void onDateTimeReceived(long timestamp) {
        this.timestamp = timestamp;

        // A null deviceType is treated like Discovery and skips the setParam step.
        Runnable command;
        // Only notify file transfer for columbia devices
        // Discovery devices are not compatible with file transfer notifications
        if (deviceType == null || deviceType == DeviceType.DISCOVERY) {
            command = () -> client.getDeviceName();
        } else {
            command = () -> client
                .setParam(SmartPadParameter.FILE_TRANSFER_SERVICE_REPORTING_TYPE, CHARACTERISTIC_FILE_TRANSFER_NOTIFY);
        }

        startCommand(command);
    }

    @Override
    public void onParamSet() {
        super.onParamSet();

        startCommand(() -> {
            client.getDeviceName();
        });
    }

    @Override
    public void onDeviceNameReceived(String deviceName) {
        this.deviceName = deviceName;

        startCommand(() -> {
            client.getNoteSize();
        });
    }

    @Override
    public void onNoteSizeReceived(int width, int height) {
        this.noteWidth = width;
        this.noteHeight = height;

        startCommand(() -> {
            client.getFirmwareVersion(FirmwareType.BLE);
        });
    }

    @Override
    public void onFirmwareVersionReceived(FirmwareType type, String firmwareVersion) {
        // BLE is requested before MCU, and only the MCU reply finishes the chain. Any other
        // firmware type is ignored.
        if (type == FirmwareType.BLE) {
            this.bleFV = firmwareVersion;
            startCommand(() -> {
                client.getFirmwareVersion(FirmwareType.MCU);
            });
        } else if (type == FirmwareType.MCU) {
            this.mcuFV = firmwareVersion;
            callback.onDeviceInfoCommandChainFinished(deviceName, timestamp, noteWidth, noteHeight, bleFV, mcuFV);
        }
    }

    @Override
    public void onError(SmartPadError smartPadError) {
        super.onError(smartPadError);
        // The callback is told about every error, including errors that will be retried.
        callback.onError(smartPadError);
        // These two errors stop retrying. With currentCommand null, later errors post no retry
        // until a new step starts.
        if (smartPadError == SmartPadError.ERROR_DEVICE_NOT_CONNECTED
                || smartPadError == SmartPadError.ERROR_NO_FILES_IN_MEMORY) {
            currentCommand = null;
        } else {
            // The failed command is re-posted 50 ms later up to MAX_RETRY_COUNT times. For
            // example, errors 1 to 3 retry, and error 4 disconnects the device and resets the
            // count.
            if (retryCount < MAX_RETRY_COUNT) {
                if (currentCommand != null) {
                    retryCommandHandler.postDelayed(currentCommand, 50);
                }
                retryCount++;

            } else {
                retryCommandHandler.postDelayed(() -> {
                    client.disconnect();
                }, 50);

                retryCount = 0;
            }
        }
    }

    /**
     * Gets all collected values once the MCU firmware version arrives, and gets every error.
     */
    interface OnDeviceInfoCommandChainFinished {

        void onDeviceInfoCommandChainFinished(String deviceName, long timestamp, int noteWidth, int noteHeight, String bleFirmwareVersion,
            String mcuFirmwareVersion);

        void onError(SmartPadError smartPadError);
    }
}
