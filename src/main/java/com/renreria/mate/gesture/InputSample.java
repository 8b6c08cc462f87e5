/*
 * Holds one pointer's position, pressure, time and tool from a touch event in a mutable object
 * that is reused. obtain takes a sample from a shared pool or makes a new one, and recycle puts it
 * back. The pool is a static deque, and every access synchronizes on it, so samples can be
 * obtained and recycled from different threads. A caller must stop using a sample once it has
 * recycled it, because a later obtain hands out the same object with its old values until they are
 * overwritten.
 */
package com.renreria.mate.gesture;

import android.view.MotionEvent;

import java.util.ArrayDeque;

/**
 * One pointer sample of a writing gesture, taken from a pool: obtain it, recycle it when done.
 */
public class InputSample {

    public enum ToolType {
        FINGER,
        STYLUS,
        ERASER,
        MOUSE,
        UNKNOWN
    }

    private static final ArrayDeque<InputSample> POOL = new ArrayDeque<>();

    public float x;
    public float y;
    public float pressure;
    public long timestamp;
    public ToolType toolType = ToolType.UNKNOWN;

    public static InputSample obtain() {
        synchronized (POOL) {
            InputSample sample = POOL.poll();
            return sample != null ? sample : new InputSample();
        }
    }

    public static InputSample obtain(InputSample other) {
        InputSample sample = obtain();
        sample.set(other);
        return sample;
    }

    /** The sample of the event's pointer at pointerIndex. */
    static InputSample obtain(MotionEvent event, int pointerIndex) {
        InputSample sample = obtain();
        sample.x = event.getX(pointerIndex);
        sample.y = event.getY(pointerIndex);
        sample.pressure = event.getPressure(pointerIndex);
        sample.timestamp = event.getEventTime();
        switch (event.getToolType(pointerIndex)) {
            case MotionEvent.TOOL_TYPE_FINGER:
                sample.toolType = ToolType.FINGER;
                break;
            case MotionEvent.TOOL_TYPE_STYLUS:
                sample.toolType = ToolType.STYLUS;
                break;
            case MotionEvent.TOOL_TYPE_ERASER:
                sample.toolType = ToolType.ERASER;
                break;
            case MotionEvent.TOOL_TYPE_MOUSE:
                sample.toolType = ToolType.MOUSE;
                break;
            default:
                sample.toolType = ToolType.UNKNOWN;
        }
        return sample;
    }

    public void set(InputSample other) {
        x = other.x;
        y = other.y;
        pressure = other.pressure;
        timestamp = other.timestamp;
        toolType = other.toolType;
    }

    public void recycle() {
        synchronized (POOL) {
            // A second recycle of a sample that is already in the pool is ignored, so two later
            // obtains cannot both get it.
            if (!POOL.contains(this)) {
                POOL.push(this);
            }
        }
    }
}
