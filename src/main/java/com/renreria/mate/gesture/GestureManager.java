/*
 * Keeps the gesture handlers sorted by priority and passes each touch event down that list; the
 * event counts as handled when any handler is inside a gesture.
 */
package com.renreria.mate.gesture;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the touch events of a view to its gesture handlers.
 */
public class GestureManager {

    private final List<GestureHandler> handlers = new ArrayList<>();

    public void registerGestureHandler(GestureHandler handler) {
        int index = 0;
        // A handler goes after those of equal priority, so equal priorities run in the order they
        // were registered. Registering 2, 1, 2' gives the order 1, 2, 2'.
        while (index < handlers.size() && handlers.get(index).getPriority() <= handler.getPriority()) {
            index++;
        }
        handlers.add(index, handler);
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean blocked = false;
        boolean handled = false;
        for (GestureHandler handler : handlers) {
            if (blocked && !handler.isReceiveEventsWhenBlocked()) {
                continue;
            }
            boolean inGesture = handler.onTouchEvent(event);
            handled |= inGesture;
            blocked |= inGesture && handler.isBlocking();
        }
        return handled;
    }
}
