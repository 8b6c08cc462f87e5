package com.renreria.mate.gesture;

import android.view.MotionEvent;

/**
 * One kind of gesture, fed every touch event by the GestureManager in order of priority (lowest
 * first). A blocking handler that has taken a gesture keeps the later handlers from it, unless
 * they receive events when blocked.
 */
public abstract class GestureHandler {

    private final int priority;
    private boolean blocking = true;
    private boolean receiveEventsWhenBlocked;

    protected GestureHandler(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public boolean isReceiveEventsWhenBlocked() {
        return receiveEventsWhenBlocked;
    }

    public void setReceiveEventsWhenBlocked(boolean receiveEventsWhenBlocked) {
        this.receiveEventsWhenBlocked = receiveEventsWhenBlocked;
    }

    /** @return whether this handler is inside a gesture after the event */
    protected abstract boolean onTouchEvent(MotionEvent event);
}
