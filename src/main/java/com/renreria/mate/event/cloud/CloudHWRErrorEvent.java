/*
 * Immutable error report pairing an operation UUID string with an integer error code.
 */
package com.renreria.mate.event.cloud;

public class CloudHWRErrorEvent {
    public final String operationUUID;
    public final int errorCode;

    public CloudHWRErrorEvent(String operationUUID, int errorCode) {
        this.operationUUID = operationUUID;
        this.errorCode = errorCode;
    }

}
