package com.renreria.mate.gesture;

/**
 * Told of the single-pointer touches that write.
 */
public interface WritingTouchListener extends GestureListeners.GestureListener {

    /** A second pointer turned the touch into another gesture. */
    void onGestureInterrupted();

    void onTouchBegin(WritingTouchHandler handler);

    void onTouchMove(WritingTouchHandler handler);

    void onTouchEnd(WritingTouchHandler handler);

    void onTouchCancelled(boolean shouldUpdateRenderer);
}
