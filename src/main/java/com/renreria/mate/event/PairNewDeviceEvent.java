/*
 * Event with a public, mutable active flag that SparkController subscribes to.
 */
package com.renreria.mate.event;

public class PairNewDeviceEvent {

    public boolean active;

    public PairNewDeviceEvent(boolean active) {
        this.active = active;
    }
}
