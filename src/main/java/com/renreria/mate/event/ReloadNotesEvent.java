package com.renreria.mate.event;

import com.renreria.mate.cloud.manager.Note;

public class ReloadNotesEvent {

    private Note oldNote = null;

    /**
     * Leaves oldNote null.
     */
    public ReloadNotesEvent() {
    }

    public ReloadNotesEvent(Note oldNote) {
        this.oldNote = oldNote;
    }

    //null when the event was created without an old note
    public Note getOldNote() {
        return oldNote;
    }

}
