/*
 * Marker event with no payload that declares only private static constants.
 */
package com.renreria.mate.event.livemode;

public class StartNewLayerEvent {
    private static final boolean DEBUG = false;
	private static final String TAG = StartNewLayerEvent.class.getSimpleName();
}
