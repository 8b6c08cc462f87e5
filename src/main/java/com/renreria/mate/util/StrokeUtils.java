/*
 * Flattens a note's layers into one new list, so a caller can add to or remove from the result
 * without changing any layer's own stroke list.
 */
package com.renreria.mate.util;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;

import java.util.ArrayList;
import java.util.List;

public class StrokeUtils {

    /** Every stroke of the note, layer after layer, in drawing order. */
    public static List<Stroke> getStrokes(Note note) {
        List<Stroke> strokes = new ArrayList<>();
        // A note whose layer list is null gives an empty list, not null.
        if (note.getLayers() != null) {
            for (Layer layer : note.getLayers()) {
                strokes.addAll(layer.getStrokes());
            }
        }
        return strokes;
    }
}
