/*
 * Event that reports firmware update progress. It carries either a plain status, or ON_PROGRESS
 * together with a device state and a progress value.
 */
package com.renreria.mate.event;

import com.renreria.smartpad.enums.FwUpdateState;

public class FirmwareUpdateProgressEvent {

    public enum Status{FILE_NOT_FOUND, DEVICE_NOT_CHARGING, START, ON_PROGRESS, FINISHED, ERROR};

    private final Status status;
    private final int progress;
    private final FwUpdateState state;

    /**
     * Statuses set here get progress -1 and a null state, so readers should check the status
     * before using either.
     */
    public FirmwareUpdateProgressEvent(Status status) {
        this.status = status;
        this.progress = -1;
        this.state = null;

    }

    /**
     * Always sets ON_PROGRESS and stores the progress unchanged, with no range check.
     */
    public FirmwareUpdateProgressEvent(FwUpdateState state, int progress) {
        this.status = Status.ON_PROGRESS;
        this.state = state;
        this.progress = progress;
    }

    public Status getStatus() {
        return status;
    }

    public FwUpdateState getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }
}
