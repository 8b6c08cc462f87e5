/*
 * Turns a single-pointer touch into begin, move and end calls on the listener. The pointer's
 * position and pressure are kept in one reused InputSample, which the listener reads through
 * getCurrentInputSample during each call. A touch is accepted on down only when the listener
 * agrees. While it lasts, each move reports every batched historical point before the current one.
 * A second pointer or a cancel ends the touch without an end call, through onGestureInterrupted or
 * onTouchCancelled. onTouchEvent returns whether a touch is running.
 */
package com.renreria.mate.gesture;

import android.view.MotionEvent;

/**
 * Writing with one pointer: begin, moves, end. A second pointer interrupts the touch.
 */
public class WritingTouchHandler extends GestureHandler {

    private final WritingTouchListener listener;
    private final float density;
    /**
     * The same object is overwritten for every report, so a listener that keeps a sample past its
     * callback sees it change.
     */
    private InputSample currentInputSample = InputSample.obtain();
    private boolean inTouch;

    public WritingTouchHandler(WritingTouchListener listener, int priority, float density) {
        super(priority);
        this.listener = listener;
        this.density = density;
    }

    public InputSample getCurrentInputSample() {
        return currentInputSample;
    }

    @Override
    protected boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                inTouch = listener.onGestureDetectionTriggered(event);
                if (inTouch) {
                    update(event);
                    listener.onTouchBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inTouch) {
                    // The historical samples come first, so no point of a fast stroke is lost.
                    for (int h = 0; h < event.getHistorySize(); h++) {
                        // Pointer index 0 is the only one read. Only x, y and pressure are
                        // overwritten for a historical point. For example, a move that carries 3
                        // historical points gives 4 onTouchMove calls.
                        currentInputSample.x = event.getHistoricalX(0, h);
                        currentInputSample.y = event.getHistoricalY(0, h);
                        currentInputSample.pressure = event.getHistoricalPressure(0, h);
                        listener.onTouchMove(this);
                    }
                    update(event);
                    listener.onTouchMove(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (inTouch) {
                    // The flag is cleared first, so the rest of this touch, its up included, is
                    // ignored.
                    inTouch = false;
                    listener.onGestureInterrupted();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (inTouch) {
                    update(event);
                    listener.onTouchEnd(this);
                    inTouch = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (inTouch) {
                    // A cancel makes no final update, so the sample keeps the last reported point.
                    listener.onTouchCancelled(true);
                    inTouch = false;
                }
                break;
        }
        return inTouch;
    }

    private void update(MotionEvent event) {
        // The temporary sample is copied into the kept one and recycled at once, so the listener
        // never holds it.
        InputSample sample = InputSample.obtain(event, 0);
        currentInputSample.set(sample);
        sample.recycle();
    }
}
