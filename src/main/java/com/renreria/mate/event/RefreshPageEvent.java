/*
 * Immutable pair of a note and its adapter position, both set once in the constructor.
 */
package com.renreria.mate.event;

import com.renreria.mate.cloud.manager.Note;

public class RefreshPageEvent {

    public final Note note;
    public final int adapterPosition;

    public RefreshPageEvent(final int adapterPosition, final Note note) {
        this.adapterPosition = adapterPosition;
        this.note = note;
    }
}
