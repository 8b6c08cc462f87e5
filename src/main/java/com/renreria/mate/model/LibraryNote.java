package com.renreria.mate.model;

import com.renreria.mate.cloud.manager.Note;

/**
 * An item of the library: a note and whether it is selected.
 */
public class LibraryNote {
    private final Note note;
    private final boolean selected;

    public LibraryNote(Note note, boolean selected) {
        this.note = note;
        this.selected = selected;
    }

    public Note getNote() {
        return note;
    }

    public boolean isSelected() {
        return selected;
    }
}
