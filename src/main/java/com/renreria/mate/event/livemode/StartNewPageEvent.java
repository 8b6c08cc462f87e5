package com.renreria.mate.event.livemode;

/**
 * only if page exist
 */
public class StartNewPageEvent {
}
