package com.renreria.mate.cloud;

/**
 * The failure of a cloud request, by its HTTP status; a status not listed here is UNKNOWN.
 */
public enum NetworkError {
    BAD_REQUEST(400),
    CONNECTION_TIMED_OUT(408),
    UNKNOWN(-1);

    private final int errorCode;

    NetworkError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public static NetworkError fromErrorCode(int errorCode) {
        for (NetworkError error : values()) {
            if (error.errorCode == errorCode) {
                return error;
            }
        }
        return UNKNOWN;
    }
}
