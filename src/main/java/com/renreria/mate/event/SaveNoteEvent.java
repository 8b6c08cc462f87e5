package com.renreria.mate.event;

import com.renreria.mate.persistence.Note;
import com.renreria.mate.util.Holder;

/**
 * Event wrapping a note to be saved
 * 
 */
public class SaveNoteEvent extends Holder<Note> {

    /**
     * The note is read back through the inherited get().
     */
    public SaveNoteEvent( Note note ) {
        super(note);
    }
}
