/*
 * Tracks one-pointer drags and reports long presses to the listener. Each event goes first to a
 * platform GestureDetector that watches for long presses, then updates the current coordinates,
 * which the listener reads through the getters during its callbacks. A drag starts on down only
 * when the listener accepts both the detection and the drag start. It ends when a second pointer
 * comes down, the pointer lifts or the touch is cancelled. onTouchEvent returns whether a drag is
 * running.
 */
package com.renreria.mate.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * One-pointer drags and long presses, for moving a selection and opening its menu.
 */
public class SelectionGestureHandler extends GestureHandler {

    private final GestureListeners.SelectionGestureListener listener;
    private final GestureDetector longPressDetector;
    private boolean dragging;
    private int currentX;
    private int currentY;

    public SelectionGestureHandler(GestureListeners.SelectionGestureListener listener, Context context, int priority) {
        super(priority);
        this.listener = listener;
        longPressDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // The pressed point is stored before the callback, so getCurrentX and getCurrentY
                // give it during onLongPressStart.
                currentX = (int) e.getX();
                currentY = (int) e.getY();
                SelectionGestureHandler.this.listener.onLongPressStart(SelectionGestureHandler.this);
            }
        });
    }

    public int getCurrentX() {
        return currentX;
    }

    public int getCurrentY() {
        return currentY;
    }

    @Override
    protected boolean onTouchEvent(MotionEvent event) {
        longPressDetector.onTouchEvent(event);
        currentX = (int) event.getX();
        currentY = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // && short-circuits, so onDragStart is not called when the listener declines
                // detection.
                dragging = listener.onGestureDetectionTriggered(event) && listener.onDragStart(this);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    listener.onDrag(this);
                }
                break;
            // A second pointer ends the drag just as a lift or cancel does, and later moves are
            // ignored until the next down.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    listener.onDragEnd(this);
                    dragging = false;
                }
                break;
        }
        return dragging;
    }
}
