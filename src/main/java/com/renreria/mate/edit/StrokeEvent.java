/*
 * Event that adds or removes strokes at an index; unlike the sibling events it does not block. The
 * single-stroke constructor wraps the stroke in a new LinkedList, while the list constructors keep
 * the caller's list. refresh stays false when omitted and is the only field that can change later.
 */
package com.renreria.mate.edit;

import com.renreria.mate.cloud.manager.Stroke;

import java.util.LinkedList;
import java.util.List;

public class StrokeEvent {

    final Type type;
    final int index;
    final List<Stroke> strokes;
    boolean refresh;

    public StrokeEvent(Type type, int index, Stroke stroke, boolean refresh) {
        this.type = type;
        this.index = index;
        this.strokes = new LinkedList<>();
        this.strokes.add(stroke);
        this.refresh = refresh;
    }

    public StrokeEvent(Type type, int index, List<Stroke> strokes) {
        this.type = type;
        this.index = index;
        this.strokes = strokes;
    }

    public StrokeEvent(Type type, int index, List<Stroke> strokes, boolean refresh) {
        this.type = type;
        this.index = index;
        this.strokes = strokes;
        this.refresh = refresh;
    }

    enum Type {
        ADD,
        REMOVE
    }
}
