/*
 * Event naming a fragment tag to pop back to.
 */
package com.renreria.mate.event;

public class PopFragmentEvent {

    public final String TAG;
    public final int INCLUSIVE;

    public PopFragmentEvent(String TAG, boolean inclusive) {
        this.TAG = TAG;
        // Stores the inclusive choice as an int, 1 for true and 0 for false.
        if(inclusive) {
            INCLUSIVE = 1;
        }
        else {
            INCLUSIVE = 0;
        }
    }


}
