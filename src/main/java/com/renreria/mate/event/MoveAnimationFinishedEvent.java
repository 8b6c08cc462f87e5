/*
 * Event carrying the adapter position, passed in as post, of a finished move animation.
 */
package com.renreria.mate.event;

public class MoveAnimationFinishedEvent {

    private int adapterPosition;

    public MoveAnimationFinishedEvent(int post) {
        adapterPosition = post;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }
}
