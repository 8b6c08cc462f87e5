package com.renreria.mate.model;

/**
 * A group of library notes, ordered by the creation date of the group.
 */
public class Section {

    private final long creationDate;

    public Section(long creationDate) {
        this.creationDate = creationDate;
    }

    public long getCreationDate() {
        return creationDate;
    }
}
