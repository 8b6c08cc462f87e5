/*
 * Callback interfaces through which the selection, scale and pan handlers report gestures. Each
 * callback receives the handler itself, so a listener reads the gesture's values, such as the pan
 * deltas, from it.
 */
package com.renreria.mate.gesture;

import android.view.MotionEvent;

/**
 * What the gesture handlers tell their listeners.
 */
public final class GestureListeners {

    private GestureListeners() {
    }

    public interface GestureListener {
        /** Whether the listener takes the gesture that this event starts. */
        boolean onGestureDetectionTriggered(MotionEvent event);
    }

    public interface SelectionGestureListener extends GestureListener {
        boolean onDragStart(SelectionGestureHandler handler);

        boolean onDrag(SelectionGestureHandler handler);

        boolean onDragEnd(SelectionGestureHandler handler);

        boolean onLongPressStart(SelectionGestureHandler handler);
    }

    public interface ScaleGestureListener extends GestureListener {
        boolean onScaleStart(ScaleGestureHandler handler);

        boolean onScale(ScaleGestureHandler handler);

        boolean onScaleEnd(ScaleGestureHandler handler);
    }

    /**
     * PanGestureHandler takes the result of onPanStart as whether the pan begins, and ignores the
     * results of onPan and onPanEnd.
     */
    public interface PanGestureListener extends GestureListener {
        boolean onPanStart(PanGestureHandler handler);

        boolean onPan(PanGestureHandler handler);

        boolean onPanEnd(PanGestureHandler handler);
    }
}
