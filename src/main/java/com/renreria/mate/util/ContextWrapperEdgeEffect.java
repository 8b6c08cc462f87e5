package com.renreria.mate.util;

import android.content.Context;
import android.content.ContextWrapper;

/** A context for inflating views whose scroll edge effects take the given colour. */
public class ContextWrapperEdgeEffect extends ContextWrapper {

    private int edgeEffectColor;

    public ContextWrapperEdgeEffect(Context base) {
        super(base);
    }

    public void setEdgeEffectColor(int color) {
        edgeEffectColor = color;
    }

    public int getEdgeEffectColor() {
        return edgeEffectColor;
    }
}
