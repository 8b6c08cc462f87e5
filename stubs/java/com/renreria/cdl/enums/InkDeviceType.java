// Stand-in for the newer device SDK (com.renreria.cdl), which has no public artifact: only what the app
// names. The app names the device type only as a parameter type (util/DeviceRegisterUtil); its values
// mirror the pen-pad SDK's device types (com.renreria.smartpad.enums.DeviceType).
package com.renreria.cdl.enums;

public enum InkDeviceType {
    DISCOVERY, COLUMBIA_CONSUMER, COLUMBIA_CREATIVE, VIPER
}
