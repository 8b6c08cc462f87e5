/*
 * Event with public final timestamp, note id and update flag, all fixed at construction.
 */
package com.renreria.mate.event.cloud;

public class NoteSyncEvent {

    public final long timestamp;

    public final long noteId;

    public final boolean update;

    public NoteSyncEvent(long timestamp, long noteId, boolean update) {
        this.timestamp = timestamp;
        this.noteId = noteId;
        this.update = update;
    }

    public boolean isUpdate() {
        return update;
    }

    @Override
    public String toString() {
        // Appends to Object's default text, e.g. "…NoteSyncEvent@1a2b {id: 7 / ts: 100 / update:
        // true}".
        return super.toString() + " {id: " + noteId + " / ts: " + timestamp + " / update: " + update + "}";
    }
}
