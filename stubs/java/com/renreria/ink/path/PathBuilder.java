// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.path;

import java.nio.FloatBuffer;

/**
 * Builds a path of points x, y, then one value for each configured property (Width before Alpha).
 * Sizes count floats, not points.
 */
public abstract class PathBuilder {

    public enum PropertyName {
        Width,
        Alpha
    }

    public enum PropertyFunction {
        Power
    }

    /** min, max, initial, final, function parameter; null while the property is not configured. */
    private final float[][] configs = new float[PropertyName.values().length][];
    private final boolean[] flips = new boolean[PropertyName.values().length];

    private FloatBuffer path = FloatBuffer.allocate(0);
    private int pathSize;
    protected FloatBuffer part = FloatBuffer.allocate(0);
    protected int partSize;

    public void setPropertyConfig(PropertyName name, float min, float max, float initial, float fin,
                                  PropertyFunction function, float functionParameter, boolean flip) {
        configs[name.ordinal()] = new float[]{min, max, initial, fin, functionParameter};
        flips[name.ordinal()] = flip;
    }

    public int getStride() {
        int stride = 2;
        for (float[] config : configs) {
            if (config != null) stride++;
        }
        return stride;
    }

    /**
     * Writes one point of the path part: the properties come from the input value, already
     * normalized to 0..1. A NaN bound gives width 1 or alpha 1.
     */
    protected void putPoint(PathUtils.Phase phase, float x, float y, float normalized) {
        part.put(x).put(y);
        for (int i = 0; i < configs.length; i++) {
            float[] c = configs[i];
            if (c == null) continue;
            float t = (float) Math.pow(Math.max(0f, Math.min(1f, normalized)), c[4]);
            if (flips[i]) t = 1 - t;
            float value = c[0] + (c[1] - c[0]) * t;
            if (phase == PathUtils.Phase.BEGIN && !Float.isNaN(c[2])) value = c[2];
            if (phase == PathUtils.Phase.END && !Float.isNaN(c[3])) value = c[3];
            part.put(Float.isNaN(value) ? 1f : value);
        }
    }

    /** Starts the part for one new point; BEGIN also starts a new path buffer. */
    protected void beginPart(PathUtils.Phase phase) {
        if (phase == PathUtils.Phase.BEGIN) {
            path = FloatBuffer.allocate(64 * getStride());
            pathSize = 0;
        }
        part = FloatBuffer.allocate(getStride());
    }

    protected FloatBuffer endPart() {
        partSize = part.position();
        part.flip();
        return part;
    }

    public int getPathPartSize() {
        return partSize;
    }

    public void addPathPart(FloatBuffer points, int size) {
        if (pathSize + size > path.capacity()) {
            FloatBuffer bigger = FloatBuffer.allocate(Math.max(path.capacity() * 2, pathSize + size));
            path.position(0).limit(pathSize);
            bigger.put(path);
            path = bigger;
        }
        FloatBuffer src = points.duplicate();
        src.position(0).limit(size);
        path.limit(path.capacity()).position(pathSize);
        path.put(src);
        pathSize += size;
    }

    public FloatBuffer getPathBuffer() {
        FloatBuffer result = path.duplicate();
        result.position(0).limit(pathSize);
        return result;
    }

    public int getPathSize() {
        return pathSize;
    }

    public void getCurrentPathChunk(PathChunk out) {
        FloatBuffer copy = FloatBuffer.allocate(pathSize);
        copy.put(getPathBuffer()).flip();
        out.points = copy;
        out.size = pathSize;
        out.stride = getStride();
    }
}
