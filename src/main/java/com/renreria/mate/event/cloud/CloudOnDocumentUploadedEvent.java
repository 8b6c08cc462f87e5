/*
 * Event carrying one sync id, fixed at construction and exposed by its getter.
 */
package com.renreria.mate.event.cloud;

public class CloudOnDocumentUploadedEvent {

    int syncId;

    public CloudOnDocumentUploadedEvent(int syncId) {
        this.syncId = syncId;
    }

    public int getSyncId() {
        return syncId;
    }
}
