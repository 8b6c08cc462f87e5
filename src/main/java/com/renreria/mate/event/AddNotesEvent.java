package com.renreria.mate.event;

import com.renreria.mate.cloud.manager.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * Sticky: the notes added to the library whose previews were generated, gathered batch by batch.
 */
public class AddNotesEvent {

    private final List<Note> notes;

    public AddNotesEvent(List<Note> notes) {
        this.notes = new ArrayList<>(notes);
    }

    public void update(List<Note> moreNotes) {
        notes.addAll(moreNotes);
    }

    public List<Note> getNotes() {
        return notes;
    }
}
