/*
 * This enum is itself the event; SparkController subscribes to it.
 */
package com.renreria.mate.event;

public enum FirmwareUpdateStatusEvent {
    REQUEST_START,
    REQUEST_FAILED_SYNC_IN_PROGRESS,
    REQUEST_PENDING
}
