/*
 * Signals that the library resumed, with whether it was recreated and whether it had saved state.
 */
package com.renreria.mate.event;

public class LibraryResumedEvent {

    public final boolean recreated;
    public final boolean hasSavedState;
    

    public LibraryResumedEvent(boolean recreated, boolean hasSavedState) {
        this.recreated = recreated;
        this.hasSavedState = hasSavedState;
    }
}
