/*
 * Event wrapping a list of document ids; the list reference is stored and returned as given, not
 * copied.
 */
package com.renreria.mate.event.cloud;

import java.util.List;

public class CloudCreateNoteEvent {

    private List<Integer> documentIds;

    public CloudCreateNoteEvent(List<Integer> documentIds) {
        this.documentIds = documentIds;
    }

    public List<Integer> getDocumentIds() {
        return documentIds;
    }
}
