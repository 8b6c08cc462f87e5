// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.SmartPadError;

/** Answers to the client's set requests. */
public interface SetSmartPadInfoCallback {
    void onDeviceNameSet();

    void onDateTimeSet();

    void onAllFilesDeleted();

    void onResetToDefaultsCompleted();

    void onParamSet();

    void onModeSwitched(DeviceMode mode);

    void onError(SmartPadError error);
}
