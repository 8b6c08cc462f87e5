package com.renreria.mate.event;

import com.renreria.mate.cloud.manager.Note;

/**
 * Delivered sticky on the main thread to BaseNoteController; note is public and final.
 */
public class NoteAvailableEvent {
    public final Note note;

    /** An older local note whose ink is stored; note is then null. */
    public final com.renreria.mate.persistence.Note localNote;

    public NoteAvailableEvent(Note note) {
        this.note = note;
        this.localNote = null;
    }

    public NoteAvailableEvent(com.renreria.mate.persistence.Note localNote) {
        this.note = null;
        this.localNote = localNote;
    }
}
