/*
 * Event collecting a set of notes, started from one note or a given ArraySet, which the update
 * methods extend.
 */
package com.renreria.mate.event;

import androidx.collection.ArraySet;

import com.renreria.mate.cloud.manager.Note;

import java.util.ArrayList;
import java.util.List;

public class RotateNotesEvent {

    private ArraySet<Note> notes;


    public RotateNotesEvent(Note note) {
        notes = new ArraySet<>();
        notes.add(note);
    }

    /**
     * Keeps the caller's set itself, so later updates also change that set.
     */
    public RotateNotesEvent(ArraySet<Note> notes) {
        this.notes = notes;
    }

    public List<Note> getNotes() {
        List<Note> list = new ArrayList<>();
        list.addAll(notes);
        return list;
    }

    /**
     * Adding a note already in the set leaves it unchanged.
     */
    public void update(Note note) {
        notes.add(note);
    }

    public void update(List<Note> notes) {
        this.notes.addAll(notes);
    }

}
