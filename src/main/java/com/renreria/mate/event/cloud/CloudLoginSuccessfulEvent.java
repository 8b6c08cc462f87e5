/*
 * Event carrying a login outcome, where success may be false despite the class name.
 */
package com.renreria.mate.event.cloud;

public class CloudLoginSuccessfulEvent {

    public final boolean success;

    public CloudLoginSuccessfulEvent(boolean success) {
        this.success = success;
    }

}
