/*
 * Event that gathers notes to delete into one list, which can still grow after construction.
 */
package com.renreria.mate.event;

import com.renreria.mate.cloud.manager.Note;

import java.util.ArrayList;
import java.util.List;

public class DeleteNotesEvent {

    private List<Note> notes;

    public DeleteNotesEvent(Note note) {
        this.notes = new ArrayList<>();
        this.notes.add(note);
    }

    /**
     * Keeps the caller's list itself, so later update calls add to that same list; a null list
     * makes them throw.
     */
    public DeleteNotesEvent(List<Note> notes) {
        this.notes = notes;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public void update(Note note) {
        this.notes.add(note);
    }

    public void update(List<Note> notes) {
        this.notes.addAll(notes);
    }

}
