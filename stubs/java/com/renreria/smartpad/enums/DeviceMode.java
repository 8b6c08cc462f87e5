// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.enums;

/** The pad's working modes. */
public enum DeviceMode {
    READY,
    REALTIME,
    FILETRANSFER
}
