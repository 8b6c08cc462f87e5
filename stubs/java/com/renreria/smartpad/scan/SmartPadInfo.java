// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.scan;

import com.renreria.smartpad.enums.DeviceType;

/** A pad seen by a scan. */
public class SmartPadInfo {

    private final String address;
    private final String name;
    private final DeviceType deviceType;
    private final boolean inUserConfirmationState;

    public SmartPadInfo(String address, String name, DeviceType deviceType, boolean inUserConfirmationState) {
        this.address = address;
        this.name = name;
        this.deviceType = deviceType;
        this.inUserConfirmationState = inUserConfirmationState;
    }

    public boolean isInUserConfirmationState() {
        return inUserConfirmationState;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
