package com.renreria.mate.model;

import java.nio.FloatBuffer;

/**
 * A stroke of the older local notes: its path points (stride floats a point: x, y, width) and
 * the start and end values of the path.
 */
public class Stroke {

    private final FloatBuffer points;
    private final int stride;
    private final float startValue;
    private final float endValue;

    public Stroke(FloatBuffer points, int stride, float startValue, float endValue) {
        this.points = points;
        this.stride = stride;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    /** The points, limit at their end. */
    public FloatBuffer getPoints() {
        return points;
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
}
