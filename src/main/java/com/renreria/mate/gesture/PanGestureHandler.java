/*
 * Follows the midpoint of the first two pointers and reports its movement to a PanGestureListener.
 * The listener's onPanStart decides whether a pan begins. Each later move sets the delta since the
 * previous event and calls onPan. onPanEnd comes when fewer than two pointers remain or the
 * gesture is cancelled.
 */
package com.renreria.mate.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Moving the page with two pointers: the distance their centre moved since the last event.
 */
public class PanGestureHandler extends GestureHandler {

    private final GestureListeners.PanGestureListener listener;
    private boolean inPan;
    private float lastX;
    private float lastY;
    private float dx;
    private float dy;

    public PanGestureHandler(GestureListeners.PanGestureListener listener, Context context, int priority) {
        super(priority);
        this.listener = listener;
    }

    public float getDeltaX() {
        return dx;
    }

    public float getDeltaY() {
        return dy;
    }

    @Override
    protected boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getPointerCount() < 2 || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2)) {
            if (inPan) {
                inPan = false;
                listener.onPanEnd(this);
            }
            return false;
        }
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        // The starting event only records the midpoint, so the first delta is measured from here
        // and not from an earlier pan.
        if (!inPan) {
            inPan = listener.onPanStart(this);
        } else if (action == MotionEvent.ACTION_MOVE) {
            dx = x - lastX;
            dy = y - lastY;
            listener.onPan(this);
        }
        lastX = x;
        lastY = y;
        return inPan;
    }
}
