package com.renreria.mate.event;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.util.Holder;

/**
 * Wraps a single note, passed unchanged to Holder.
 */
public class LoadStrokesRequestEvent extends Holder<Note> {
    public LoadStrokesRequestEvent(Note note) {
        super(note);
    }
}
