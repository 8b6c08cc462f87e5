package com.renreria.mate.event;

import com.renreria.mate.cloud.manager.Note;

/**
 * Delivered sticky on the main thread to BaseNoteController; note is public and final.
 */
public class NoteAvailableEvent {
    public final Note note;

    public NoteAvailableEvent(Note note) {
        this.note = note;
    }
}
