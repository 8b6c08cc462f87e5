/*
 * Pairs a stroke with an Android Path; both references are fixed at construction and returned as
 * given, with no null check.
 */
package com.renreria.mate.edit;

import android.graphics.Path;

import com.renreria.mate.cloud.manager.Stroke;

public class CompoundStroke {

    private Stroke stroke;
    private Path path;

    public CompoundStroke(Stroke stroke, Path path) {
        this.stroke = stroke;
        this.path = path;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public Path getPath() {
        return path;
    }
}
