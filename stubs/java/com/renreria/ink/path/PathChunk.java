// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.path;

import java.nio.FloatBuffer;

/** A copy of the path a builder holds at one moment: size floats, stride floats a point. */
public class PathChunk {

    FloatBuffer points = FloatBuffer.allocate(0);
    int size;
    int stride = 2;

    public PathChunk() {
    }

    public FloatBuffer getPoints() {
        return points.duplicate();
    }

    public int getSize() {
        return size;
    }

    public int getStride() {
        return stride;
    }
}
