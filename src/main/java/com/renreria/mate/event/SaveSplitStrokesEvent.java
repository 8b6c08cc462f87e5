package com.renreria.mate.event;

import android.graphics.Path;

import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.cloud.manager.Note;

import java.util.List;

/**
 * An event defining a request to save the strokes and a created thumbnail when splitting an existing note.
 * 
 */
public class SaveSplitStrokesEvent {

    public final Note newNote;

    public final List<Stroke> visibleStrokes;

    public final List<Path> visiblePaths;

    /**
     * The strokes and paths belong to the new note. The lists are stored by reference, not copied.
     */
    public SaveSplitStrokesEvent( Note newNote, List<Stroke> visibleStrokes, List<Path> visiblePaths ) {

        this.newNote = newNote;
        this.visibleStrokes = visibleStrokes;
        this.visiblePaths = visiblePaths;
    }

}
