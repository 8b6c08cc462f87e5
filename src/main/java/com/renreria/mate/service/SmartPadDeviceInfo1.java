/*
 * Implements the pad's info and settings callbacks with empty bodies, and holds a private helper
 * that runs a command and can re-post it after a delay a limited number of times.
 */
package com.renreria.mate.service;

import android.os.Handler;

import com.renreria.smartpad.callbacks.GetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.SetSmartPadInfoCallback;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;

import java.util.TreeMap;

public class SmartPadDeviceInfo1 implements GetSmartPadInfoCallback, SetSmartPadInfoCallback {

    /**
     * Keeps the last submitted command and its retry count; the Handler is bound to the Looper of
     * the thread that creates this helper.
     */
    private class CommandHandler {

        private static final int MAX_RETRY_COUNT = 3;
        private static final long RETRY_DELAY_TIME = 50;

        private Handler retryCommandHandler = new Handler();

        private Runnable currentCommand;
        private int retryCounter = 0;

        /**
         * The counter is zeroed before the command runs, so each new command gets a full three
         * retries.
         */
        void submitCommand(Runnable command) {
            retryCounter = 0;
            currentCommand = command;
            currentCommand.run();
        }

        /**
         * Re-posts the command after 50 ms and returns true while fewer than three retries were
         * made; with no command or after the third retry it returns false and schedules nothing,
         * leaving the caller to give up.
         */
        boolean retryLastCommand() {
            boolean retryCommand = false;

            if (currentCommand != null && retryCounter < MAX_RETRY_COUNT) {
                retryCommandHandler.postDelayed(currentCommand, RETRY_DELAY_TIME);
                retryCounter++;
                retryCommand = true;
            }

            return retryCommand;
        }

        /**
         * Clears only the command; the counter is reset by the next submitCommand.
         */
        void reset() {
            currentCommand = null;
        }
    }

    public SmartPadDeviceInfo1() {}

    @Override
    public void onDateTimeSet() {}

    @Override
    public void onBatteryStatusReceived(int percent, boolean isCharging) {}

    @Override
    public void onDeviceNameReceived(String deviceName) {}

    @Override
    public void onDeviceIdReceived(String deviceID) {}

    @Override
    public void onElectronicSerialNumberReceived(String esn) {}

    @Override
    public void onFirmwareVersionReceived(FirmwareType firmwareType, String firmwareVersion) {}

    @Override
    public void onParamValueReceived(SmartPadParameter smartPadParameter, int value) {}

    @Override
    public void onSupportedParamsReceived(TreeMap<Short, Integer> supportedParams) {}

    @Override
    public void onParamSet() {}

    @Override
    public void onDeviceModeReceived(DeviceMode deviceMode) {}

    @Override
    public void onNoteSizeReceived(int width, int height) {}

    @Override
    public void onDateTimeReceived(long time) {}

    @Override
    public void onError(SmartPadError smartPadError) {}

    @Override
    public void onDeviceNameSet() {}

    @Override
    public void onAllFilesDeleted() {}

    @Override
    public void onResetToDefaultsCompleted() {}

    @Override
    public void onModeSwitched(DeviceMode deviceMode) {}
}
