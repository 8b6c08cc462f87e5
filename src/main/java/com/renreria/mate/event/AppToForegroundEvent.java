package com.renreria.mate.event;

/**
 * Indicates that the app is going to foreground
 */
public class AppToForegroundEvent {
}
