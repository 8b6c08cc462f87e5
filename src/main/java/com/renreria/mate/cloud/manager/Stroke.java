package com.renreria.mate.cloud.manager;

import com.renreria.ink.rasterization.BlendMode;

import java.nio.FloatBuffer;

import cloud.renreria.com.wacomcloud.manager.CloudData;

/**
 * One ink path of a Layer. Its fields are kept in the node's DATA payload; StrokeBuilder builds and
 * encodes a stroke, StrokeBuilder.deserialize reads a loaded one back.
 */
public class Stroke extends CloudData<Layer> {

    int paintIndex;
    BlendMode blendMode = BlendMode.BLENDMODE_NORMAL;
    int color;
    float width;
    int stride;
    int size;
    float startValue;
    float endValue;
    FloatBuffer points;

    public Stroke(Layer layer) {
        super(layer);
    }

    /**
     * Path values, stride floats per point (x and y first).
     */
    public FloatBuffer getPoints() {
        return points;
    }

    /**
     * Count of floats in {@link #getPoints()}.
     */
    public int getSize() {
        return size;
    }

    public int getStride() {
        return stride;
    }

    public float getStartValue() {
        return startValue;
    }

    public float getEndValue() {
        return endValue;
    }

    public int getPaintIndex() {
        return paintIndex;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
