/*
 * Asks for the note at a given position to be reloaded.
 */
package com.renreria.mate.event;

public class ReloadNoteEvent {

    private int pos;
    
    public ReloadNoteEvent(int pos) {
       this.pos = pos;
    }
    
    public int getPos() {
        return pos;
    }
}
