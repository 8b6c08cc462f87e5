// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.serialization;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Reads paths from ink data, one after another. The stand-in's data is a run of records, all
 * little-endian: int size (floats), int stride, float ts, float tf, then size floats.
 */
public class InkDecoder {

    private final ByteBuffer data;
    private FloatBuffer path;
    private int size;
    private int stride;
    private float ts;
    private float tf;

    public InkDecoder(ByteBuffer data) {
        this.data = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Moves to the next path; false at the end of the data or on a broken record. */
    public boolean decodeNextPath() {
        if (data.remaining() < 16) return false;
        int n = data.getInt();
        int s = data.getInt();
        float start = data.getFloat();
        float end = data.getFloat();
        if (n < 0 || s < 2 || data.remaining() < n * 4L) return false;
        path = FloatBuffer.allocate(n);
        for (int i = 0; i < n; i++) path.put(data.getFloat());
        path.flip();
        size = n;
        stride = s;
        ts = start;
        tf = end;
        return true;
    }

    public FloatBuffer getDecodedPathData() {
        return path;
    }

    public int getDecodedPathSize() {
        return size;
    }

    public int getDecodedPathStride() {
        return stride;
    }

    public float getDecodedPathTs() {
        return ts;
    }

    public float getDecodedPathTf() {
        return tf;
    }
}
