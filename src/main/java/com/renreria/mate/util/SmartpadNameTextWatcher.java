package com.renreria.mate.util;

import android.content.Context;
import androidx.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;

import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.view.PairingViewUpdater;
import com.renreria.smartpad.enums.DeviceType;

import java.io.UnsupportedEncodingException;

public class SmartpadNameTextWatcher implements TextWatcher {
    private static final String TAG = SmartpadNameTextWatcher.class.getSimpleName();
    private static final boolean DEBUG = false;

    private DevicePreferences devicePreferences;
    private PairingViewUpdater viewUpdater;

    public SmartpadNameTextWatcher(Context context, PairingViewUpdater viewUpdater) {
        this.viewUpdater = viewUpdater;
        this.devicePreferences = Preferences.getDevicePreferences(context);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The watcher is detached so that setting the displayed name does not re-enter this
        // method. If anything throws before reattach, it stays detached.
        viewUpdater.removeTextWatcher(this);

        DeviceType deviceType = devicePreferences.getDeviceType();
        // Over the limit, the trimmed name replaces the displayed text. In bounds, trimDeviceName
        // returns the text unchanged.
        if (!isDeviceNameInBounds(s, deviceType)) {
            String newName = trimDeviceName(s.toString(), deviceType);
            updateDisplayedDeviceName(newName);
        } else {
            String newName = trimDeviceName(s.toString(), deviceType);
            viewUpdater.setNameNextStepAllowed(newName);
        }

        viewUpdater.addTextWatcher(this);
    }

    /**
     * Method reports whether the given deviceName is allowed in bounds of 'max-length-byte-count' allowed for a device name.
     *
     * @param deviceName to be tested for input into Spark
     * @return <code>true</code> if the new deviceName won't break anything on the Spark or <code>false</code> if the name should be modified.
     */
    public static boolean isDeviceNameInBounds(CharSequence deviceName, DeviceType type) {
        // Counts UTF-8 bytes, not characters. "café" is 4 characters but 5 bytes.
        return getLength(deviceName.toString()) <= getMaxLengthInBytes(type);
    }

    private static int getLength(String deviceName) {
        int length = 0;
        try {
            // Every Java platform must support UTF-8, so the catch is not expected to run.
            length = deviceName.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return length;
    }

    @NonNull
    private static String trimDeviceName(String deviceName, DeviceType type) {
        String trimmedDeviceName = deviceName;
        int currentDeviceNameByteLength = getLength(deviceName);
        int maxDeviceNameByteLengthAllowable = getMaxLengthInBytes(type);
        while (currentDeviceNameByteLength > maxDeviceNameByteLengthAllowable) {
            // Drops one code point at a time and measures again. For example, 14 "é" (28 bytes)
            // with a limit of 26 trims to 13 "é" (26 bytes).
            trimmedDeviceName = trimmedDeviceName.substring(0,
                    trimmedDeviceName.offsetByCodePoints(trimmedDeviceName.length(), -1));
            currentDeviceNameByteLength = getLength(trimmedDeviceName);
        }
        return trimmedDeviceName;
    }

    private static int getMaxLengthInBytes(DeviceType type) {
        // The limit is 26 bytes, or 23 for VIPER. A null type gets 26.
        int maxDeviceNameLengthInBytes = 26;
        if (type != null) {
            if (type.equals(DeviceType.VIPER)) {
                maxDeviceNameLengthInBytes = 23;
            }
        }
        return maxDeviceNameLengthInBytes;
    }

    /**
     * Method just updates the displayed device name but doesn't store it in Preferences.
     *
     * @param name device name to display
     */
    private void updateDisplayedDeviceName(CharSequence name) {
        viewUpdater.setNameNextStepAllowed(name);
        viewUpdater.setSparkName(name);
    }
}
