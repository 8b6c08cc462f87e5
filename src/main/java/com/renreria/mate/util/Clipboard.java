/*
 * Keeps one shared copy of what the editor last copied, replacing all of it on each update. Bounds
 * and matrix live in fixed objects written with set and handed out as new copies, so callers can
 * change what they get without touching the stored values.
 */
package com.renreria.mate.util;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.renreria.mate.cloud.manager.Stroke;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's clipboard: copied strokes, their bounds and how they were turned when copied. A
 * null selection stroke marks a copied layer.
 */
public class Clipboard {

    private static Clipboard instance;

    private Stroke selectionStroke;
    private List<Stroke> strokes = new ArrayList<>();
    private final RectF dataBounds = new RectF();
    private final Matrix originTransformation = new Matrix();

    public static synchronized Clipboard getInstance() {
        if (instance == null) {
            instance = new Clipboard();
        }
        return instance;
    }

    public void updateClipboardData(Stroke selectionStroke, List<Stroke> strokes, RectF bounds, Matrix transformation) {
        this.selectionStroke = selectionStroke;
        // The list is copied, so later changes to the caller's list leave the clipboard as it was;
        // the strokes themselves are shared.
        this.strokes = new ArrayList<>(strokes);
        dataBounds.set(bounds);
        originTransformation.set(transformation);
    }

    public boolean isClipboardEmpty() {
        // Empty means no strokes, whatever the selection stroke holds.
        return strokes.isEmpty();
    }

    public Stroke getSelectionStroke() {
        return selectionStroke;
    }

    public List<Stroke> getStrokes() {
        return strokes;
    }

    /** A copy: callers map it. */
    public RectF getDataBounds() {
        return new RectF(dataBounds);
    }

    public Matrix getOriginTransformation() {
        return new Matrix(originTransformation);
    }
}
