/*
 * Event with a public note list started from one note, and update appends more without skipping
 * duplicates.
 */
package com.renreria.mate.event;

import com.renreria.mate.cloud.manager.Note;

import java.util.ArrayList;
import java.util.List;

public class TagUpdatedEvent {

    public List<Note> notes;

    public TagUpdatedEvent(Note note) {
        notes = new ArrayList<>();
        notes.add(note);
    }

    public void update(Note note) {
        notes.add(note);
    }
}
