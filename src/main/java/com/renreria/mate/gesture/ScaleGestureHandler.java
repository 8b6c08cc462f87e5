/*
 * Feeds touches to a platform ScaleGestureDetector and passes its begin, scale and end callbacks
 * on to the listener. Each callback hands over this handler, so the listener can read the current
 * scale factor and focus point through the getters. Events reach the detector only while two or
 * more pointers are down or a scale is running. onTouchEvent reports whether this handler holds
 * the gesture, from an accepted begin until the end.
 */
package com.renreria.mate.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch zoom with two pointers.
 */
public class ScaleGestureHandler extends GestureHandler implements ScaleGestureDetector.OnScaleGestureListener {

    private final GestureListeners.ScaleGestureListener listener;
    private final ScaleGestureDetector detector;
    private boolean inScale;

    public ScaleGestureHandler(GestureListeners.ScaleGestureListener listener, Context context, int priority) {
        super(priority);
        this.listener = listener;
        detector = new ScaleGestureDetector(context, this);
    }

    public float getScaleFactor() {
        return detector.getScaleFactor();
    }

    public float getFocusX() {
        return detector.getFocusX();
    }

    public float getFocusY() {
        return detector.getFocusY();
    }

    @Override
    protected boolean onTouchEvent(MotionEvent event) {
        // Once a scale has begun, every event keeps reaching the detector even after a pointer
        // lifts, so the detector can see the event that ends the gesture.
        if (event.getPointerCount() > 1 || inScale) {
            detector.onTouchEvent(event);
        }
        return inScale;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A false from the listener also makes the detector drop the gesture, so onTouchEvent
        // keeps returning false.
        inScale = listener.onScaleStart(this);
        return inScale;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return listener.onScale(this);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        inScale = false;
        listener.onScaleEnd(this);
    }
}
