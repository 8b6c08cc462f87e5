package com.renreria.mate.event;

/**
 * Notifications about activity's lifecycle events. This event types do exist as a similar set to the activity lifecycles
 * callbacks that are sent from the moment an activity is initialized to the moment it is destroyed.
 * 
 */
public enum ActivityLifecycleEvent {
    /**
     * Constants are listed in lifecycle order, from creation to destruction.
     */
    CREATED, STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED;
}
