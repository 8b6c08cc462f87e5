// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;

import java.util.TreeMap;

/** Answers to the client's get requests. */
public interface GetSmartPadInfoCallback {
    void onDeviceIdReceived(String deviceId);

    void onDeviceNameReceived(String deviceName);

    void onFirmwareVersionReceived(FirmwareType firmwareType, String version);

    void onElectronicSerialNumberReceived(String esn);

    void onBatteryStatusReceived(int percent, boolean isCharging);

    void onDateTimeReceived(long dateTime);

    void onParamValueReceived(SmartPadParameter parameter, int value);

    void onSupportedParamsReceived(TreeMap<Short, Integer> params);

    void onDeviceModeReceived(DeviceMode mode);

    void onNoteSizeReceived(int width, int height);

    void onError(SmartPadError error);
}
