// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.enums;

/** Stages of a firmware update. */
public enum FwUpdateState {
    UPLOADING_FIRMWARE
}
