/*
 * Event carrying an adapter position, fixed at construction, for event bus subscribers to read.
 */
package com.renreria.mate.event;

public class ChangeAnimationEvent {

    private final int adapterPosition;

    public ChangeAnimationEvent(int adapterPosition) {
        this.adapterPosition = adapterPosition;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }
}
