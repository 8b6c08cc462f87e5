/*
 * Event carrying the integer id of one document, set at construction and read back through its
 * getter.
 */
package com.renreria.mate.event.cloud;

public class CloudOnDocumentRestoredEvent {

    int documentId;

    public CloudOnDocumentRestoredEvent(int documentId) {
        this.documentId = documentId;
    }

    public int getDocumentId() {
        return documentId;
    }
}
