package com.renreria.mate.event;

/**
 * Indicates that the app is going to background
 */
public class AppToBackgroundEvent {
}
