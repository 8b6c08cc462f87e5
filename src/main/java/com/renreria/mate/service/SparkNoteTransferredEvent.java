/*
 * Wraps a transfer-progress event so that SparkController can receive it asynchronously and
 * re-post the inner event.
 */
package com.renreria.mate.service;

import com.renreria.mate.event.SparkNoteTransferProgressEvent;

public class SparkNoteTransferredEvent {

    public final SparkNoteTransferProgressEvent progressEvent;

    public SparkNoteTransferredEvent(SparkNoteTransferProgressEvent progressEvent) {
        this.progressEvent = progressEvent;
    }

    public String toString() {
        return super.toString() + " / " + progressEvent.toString();
    }
}
