/*
 * Wraps a completed note transfer event in its own type, exposing the original event and adding
 * its note count to the string form.
 */
package com.renreria.mate.service;

import com.renreria.mate.event.SparkNoteTransferCompletedEvent;

public class SparkNoteTransferCompletedWrapperEvent {

    public final SparkNoteTransferCompletedEvent event;

    public SparkNoteTransferCompletedWrapperEvent(SparkNoteTransferCompletedEvent e) {
        event = e;
    }

    @Override
    public String toString() {
        return super.toString() + " cnt: " + event.noteCount;
    }
}
