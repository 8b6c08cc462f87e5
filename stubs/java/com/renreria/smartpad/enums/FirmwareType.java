// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.enums;

/** The pad's two firmware parts. */
public enum FirmwareType {
    BLE,
    MCU
}
