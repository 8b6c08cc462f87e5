/*
 * Builds layers for a note's page in several ways: empty with the current time as creation date,
 * holding the given strokes, or holding transformed copies of them. The strokes are kept as the
 * layer's children list.
 */
package com.renreria.mate.cloud.manager;

import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.List;

import cloud.renreria.com.wacomcloud.manager.CloudLayer;

/**
 * Layer of a note's page; its children are the strokes.
 */
public class Layer extends CloudLayer<Stroke, Page> {

    public Layer(Page page) {
        super(page);
    }

    /**
     * A new, empty layer on the note's page, created now.
     */
    public Layer(Note note) {
        super(note.getPage());
        setChildren(new ArrayList<Stroke>());
        setCreationDate(System.currentTimeMillis());
    }

    public Layer(Note note, List<Stroke> strokes) {
        this(note);
        // Adds the stroke objects themselves, not copies.
        addStrokes(strokes);
    }

    /**
     * Holds copies of the strokes, each mapped through the transformation.
     */
    public Layer(Note note, List<Stroke> strokes, Matrix transformation) {
        this(note);
        for (Stroke stroke : strokes) {
            // setParent must follow setStroke, because setStroke copies the old stroke's parent;
            // this order makes each copy belong to this layer.
            addStroke(new StrokeBuilder().setStroke(stroke).setParent(this).setTransformation(transformation).build());
        }
    }

    /**
     * creationDate overrides the current time set by the chained constructor.
     */
    public Layer(Note note, List<Stroke> strokes, long creationDate) {
        this(note, strokes);
        setCreationDate(creationDate);
    }

    public String getIdentifier() {
        return getPayload().getBase64EncodedData();
    }

    public List<Stroke> getStrokes() {
        // The list is created on demand because a layer built from a Page starts with none, so the
        // add methods never meet null.
        if (getChildren() == null) {
            setChildren(new ArrayList<Stroke>());
        }
        return getChildren();
    }

    public void addStroke(Stroke stroke) {
        getStrokes().add(stroke);
    }

    public void addStrokes(List<Stroke> strokes) {
        getStrokes().addAll(strokes);
    }
}
