// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.path;

import java.nio.FloatBuffer;

/** Turns pen samples into path points whose properties follow the pressure. */
public class PressurePathBuilder extends PathBuilder {

    private float minPressure = 0f;
    private float maxPressure = 1f;

    public PressurePathBuilder() {
    }

    public void setNormalizationConfig(float min, float max) {
        minPressure = min;
        maxPressure = max;
    }

    /** Returns the new path part (one point); its size is getPathPartSize(). */
    public FloatBuffer addPoint(PathUtils.Phase phase, float x, float y, float pressure) {
        beginPart(phase);
        float range = maxPressure - minPressure;
        putPoint(phase, x, y, range == 0 ? 1f : (pressure - minPressure) / range);
        return endPart();
    }
}
