package com.renreria.mate.event;

import android.graphics.Path;

import com.renreria.mate.model.Stroke;
import com.renreria.mate.persistence.Note;

import java.util.List;

/**
 * An event defining a request to save the strokes and a created thumbnail
 * 
 */
public class SaveStrokesEvent {

    public final Note note;

    public final List<Stroke> strokes;

    public final List<Path> paths;

    /**
     * The paths feed the thumbnail, while the strokes are what gets serialized.
     */
    public SaveStrokesEvent( Note note, List<Stroke> strokes, List<Path> paths ) {

        this.note = note;
        this.strokes = strokes;
        this.paths = paths;
    }

}
