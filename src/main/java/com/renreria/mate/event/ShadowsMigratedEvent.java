/*
 * Event reporting whether shadow migration succeeded, and isCompleted returns the constructor's
 * flag as given.
 */
package com.renreria.mate.event;

public class ShadowsMigratedEvent {

    // true if all shadows migrated
    private boolean success = true;

    public ShadowsMigratedEvent(boolean success) {
        this.success = success;
    }

    public boolean isCompleted() {
        return success;
    }
}
