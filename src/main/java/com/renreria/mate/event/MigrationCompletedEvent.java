/*
 * Event carrying a completion flag, set once in the constructor, for subscribers.
 */
package com.renreria.mate.event;

public class MigrationCompletedEvent {

    private boolean completed;

    public MigrationCompletedEvent(boolean completed) {
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }
}
