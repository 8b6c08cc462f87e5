package com.renreria.cloud.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of notes, holding the notes' identifiers in order.
 */
public class Group {
    private final String id;
    private final String name;
    private final List<String> documents;

    public Group(String id, String name, List<String> documents) {
        this.id = id;
        this.name = name;
        this.documents = new ArrayList<>(documents);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getDocuments() {
        return documents;
    }

    /**
     * The identifier of the group's first note, or null for an empty group.
     */
    public String getFirstDocumentId() {
        return documents.isEmpty() ? null : documents.get(0);
    }

    public void removeDocumentId(String documentId) {
        documents.remove(documentId);
    }
}
