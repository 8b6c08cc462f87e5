/*
 * Blocking event carrying a list of strokes, kept by reference in a package-visible field for
 * readers in this package.
 */
package com.renreria.mate.edit;

import com.renreria.mate.cloud.manager.Stroke;

import java.util.List;

public class AddStrokesEvent extends BlockingEvent {

    private static final boolean DEBUG = false;
    private static final String TAG = AddStrokesEvent.class.getSimpleName();
    List<Stroke> strokes;

    public AddStrokesEvent(List<Stroke> strokes) {
        this.strokes = strokes;
    }
}
