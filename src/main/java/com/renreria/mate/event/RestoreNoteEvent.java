/*
 * Pairs a note with its raw ink bytes, which the handler saves as already synced.
 */
package com.renreria.mate.event;

import com.renreria.mate.persistence.Note;

public class RestoreNoteEvent {

    public byte[] data;
    public Note note;
    
    public RestoreNoteEvent(byte[] data, Note note){
        this.data = data;
        this.note = note;
    }
}
