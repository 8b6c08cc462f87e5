package com.renreria.mate.event;

/**
 * Empty event class posted whenever a cloud operation fails because the auth session has expired.
 * <br>
 * A subscriber can implement a callback for this event in order to do some UI operations like displaying a toast with a generic message.
 * 
 */
public class CloudSessionExpiredEvent {
}
