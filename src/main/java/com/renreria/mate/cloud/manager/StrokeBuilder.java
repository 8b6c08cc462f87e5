/*
 * Collects a stroke's fields through chained setters. build then copies the points into a fresh
 * array, optionally maps each point's x and y through a Matrix, and stores both the fields and a
 * byte encoding of them on the new Stroke. setStroke starts from an existing stroke's fields,
 * which is how Layer makes transformed copies. deserialize reads back, in the same order, the
 * big-endian values that encode writes.
 */
package com.renreria.mate.cloud.manager;

import android.graphics.Matrix;

import com.renreria.ink.rasterization.BlendMode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.Charset;

/**
 * Builds a Stroke and encodes its fields into the stroke's data payload:
 * paint index, blend mode name, color, width, stride, size, start and end value, then the points.
 */
public class StrokeBuilder {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Layer parent;
    private int paintIndex;
    private BlendMode blendMode = BlendMode.BLENDMODE_NORMAL;
    private int color;
    private float width;
    private int stride;
    private int size;
    private float startValue;
    /**
     * The interval is 0 to 1 unless setInterval is called.
     */
    private float endValue = 1;
    private FloatBuffer points;
    private Matrix transformation;

    public StrokeBuilder setParent(Layer parent) {
        this.parent = parent;
        return this;
    }

    public StrokeBuilder setInterval(float startValue, float endValue) {
        this.startValue = startValue;
        this.endValue = endValue;
        return this;
    }

    public StrokeBuilder setPaintIndex(int paintIndex) {
        this.paintIndex = paintIndex;
        return this;
    }

    public StrokeBuilder setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
        return this;
    }

    public StrokeBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public StrokeBuilder setWidth(float width) {
        this.width = width;
        return this;
    }

    public StrokeBuilder setStride(int stride) {
        this.stride = stride;
        return this;
    }

    public StrokeBuilder setPoints(FloatBuffer points) {
        this.points = points;
        return this;
    }

    /**
     * size counts floats, not points: three points with stride 4 make 12.
     */
    public StrokeBuilder setPointsSize(int size) {
        this.size = size;
        return this;
    }

    /**
     * Takes every field of the given stroke, its parent included.
     */
    public StrokeBuilder setStroke(Stroke stroke) {
        parent = stroke.getParent();
        paintIndex = stroke.paintIndex;
        blendMode = stroke.blendMode;
        color = stroke.color;
        width = stroke.width;
        stride = stroke.stride;
        size = stroke.size;
        startValue = stroke.startValue;
        endValue = stroke.endValue;
        // The points buffer is shared with the source stroke until build copies it.
        points = stroke.points;
        return this;
    }

    /**
     * Maps the x and y of every point through the matrix when the stroke is built.
     */
    public StrokeBuilder setTransformation(Matrix transformation) {
        this.transformation = transformation;
        return this;
    }

    public Stroke build() {
        float[] values = new float[size];
        if (points != null) {
            // duplicate and position(0) read from the start without moving the caller's buffer
            // position. If the buffer holds fewer than size floats, the rest of values stays 0.
            FloatBuffer src = points.duplicate();
            src.position(0);
            src.get(values, 0, Math.min(size, src.limit()));
        }
        // A stride of at least 2 is needed so each point has both an x and a y to map.
        if (transformation != null && stride >= 2) {
            // With stride 3 and size 6, the points at 0 and 3 are mapped and their third values
            // are left alone. i + 1 < size keeps the y index inside the array.
            for (int i = 0; i + 1 < size; i += stride) {
                transformation.mapPoints(values, i, values, i, 1);
            }
        }
        Stroke stroke = new Stroke(parent);
        stroke.paintIndex = paintIndex;
        stroke.blendMode = blendMode;
        stroke.color = color;
        stroke.width = width;
        stroke.stride = stride;
        stroke.size = size;
        stroke.startValue = startValue;
        stroke.endValue = endValue;
        stroke.points = FloatBuffer.wrap(values);
        stroke.setCloudData(encode(stroke, values));
        return stroke;
    }

    private static byte[] encode(Stroke stroke, float[] values) {
        byte[] blend = stroke.blendMode.name().getBytes(UTF8);
        // The size is eight 4-byte fields, plus the blend name, plus 4 bytes per float.
        // "BLENDMODE_NORMAL" with six floats gives 32 + 16 + 24 = 72 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(8 * 4 + blend.length + values.length * 4);
        buffer.putInt(stroke.paintIndex).putInt(blend.length).put(blend).putInt(stroke.color)
                .putFloat(stroke.width).putInt(stroke.stride).putInt(stroke.size)
                .putFloat(stroke.startValue).putFloat(stroke.endValue);
        // The float view starts at the buffer's current position, right after the header, and
        // writes into the same backing array.
        buffer.asFloatBuffer().put(values);
        return buffer.array();
    }

    /**
     * Reads the fields of a loaded stroke from its data payload.
     *
     * @return false when the data is not a stroke encoding
     */
    public static boolean deserialize(Stroke stroke) {
        try {
            // ByteBuffer is big-endian by default on both sides, so the byte order matches encode.
            ByteBuffer buffer = ByteBuffer.wrap(stroke.getData());
            stroke.paintIndex = buffer.getInt();
            byte[] blend = new byte[buffer.getInt()];
            buffer.get(blend);
            stroke.blendMode = BlendMode.valueOf(new String(blend, UTF8));
            stroke.color = buffer.getInt();
            stroke.width = buffer.getFloat();
            stroke.stride = buffer.getInt();
            stroke.size = buffer.getInt();
            stroke.startValue = buffer.getFloat();
            stroke.endValue = buffer.getFloat();
            float[] values = new float[stroke.size];
            buffer.asFloatBuffer().get(values);
            stroke.points = FloatBuffer.wrap(values);
            return true;
        } catch (BufferUnderflowException | IllegalArgumentException | NegativeArraySizeException e) {
            return false;
        }
    }
}
