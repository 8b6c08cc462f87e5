// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.enums;

/** Errors the pad and the client report. */
public enum SmartPadError {
    ERROR_DEVICE_NOT_CONNECTED,
    ERROR_NO_FILES_IN_MEMORY,
    ERROR_CENTRAL_IS_NOT_RECOGNIZED,
    ERROR_NOT_AUTH_FOR_DATA_SESSION,
    ERROR_DEVICE_NOT_RECOGNIZED_AND_IN_USER_CONFIRMATION,
    ERROR_USER_CONFIRMATION_TIMEOUT,
    ERROR_INVALID_STATE,
    ERROR_DEVICE_IN_USER_CONFIRMATION,
    ERROR_UNKNOWN,
    ERROR_DEVICE_IS_BUSY
}
