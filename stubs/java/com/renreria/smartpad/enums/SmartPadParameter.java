// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.enums;

/** Pad parameters the app sets. */
public enum SmartPadParameter {
    FILE_TRANSFER_SERVICE_REPORTING_TYPE
}
