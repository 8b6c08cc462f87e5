package com.renreria.mate.service;

import com.renreria.smartpad.callbacks.GetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.SetSmartPadInfoCallback;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;

import java.util.TreeMap;

/**
 * Simple implementation to reduce clutter when creating callback objects.
 */
abstract class SimpleGetDeviceInfoCallback implements GetSmartPadInfoCallback, SetSmartPadInfoCallback {

    /**
     * Set to true for debugging.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = SimpleGetDeviceInfoCallback.class.getSimpleName();

    /**
     * Every method of both callback interfaces does nothing here, so subclasses override only the
     * replies they handle.
     */
    @Override
    public void onDeviceIdReceived(String deviceID) {
        /** not necessary at the moment **/
    }

    @Override
    public void onDeviceNameReceived(String deviceName) {
        /** not necessary at the moment **/
    }

    @Override
    public void onFirmwareVersionReceived(FirmwareType type, String firmwareVersion) {
        /** not necessary at the moment **/
    }

    @Override
    public void onElectronicSerialNumberReceived(String esn) {
        /** not necessary at the moment **/
    }

    @Override
    public void onBatteryStatusReceived(int batteryLevel, boolean charging) {
        /** not necessary at the moment **/
    }

    @Override
    public void onDateTimeReceived(long timestamp) {
        /** not necessary at the moment **/
    }

    @Override
    public void onParamValueReceived(SmartPadParameter param, int value) {
        /** not necessary at the moment **/
    }

    @Override
    public void onSupportedParamsReceived(TreeMap<Short, Integer> paramsMap) {
        /** not necessary at the moment **/
    }

    @Override
    public void onDeviceModeReceived(DeviceMode mode) {
        /** not necessary at the moment **/
    }

    @Override
    public void onNoteSizeReceived(int width, int height) {
        /** not necessary at the moment **/
    }

    /**
     * Errors are dropped by default. A subclass must override this to learn about failures.
     */
    @Override
    public void onError(SmartPadError smartPadError) {
        /** not necessary at the moment **/
    }

    @Override
    public void onDeviceNameSet() {
        /** not necessary at the moment **/
    }

    @Override
    public void onDateTimeSet() {
        /** not necessary at the moment **/
    }

    @Override
    public void onAllFilesDeleted() {
        /** not necessary at the moment **/
    }

    @Override
    public void onResetToDefaultsCompleted() {
        /** not necessary at the moment **/
    }

    /**
     * Does nothing, so a subclass calling super here, as DeviceInfoCommandChain does, gets no side
     * effect.
     */
    @Override
    public void onParamSet() {
        /** not necessary at the moment **/
    }

    @Override
    public void onModeSwitched(DeviceMode deviceMode) {
        /** not necessary at the moment **/
    }
}
