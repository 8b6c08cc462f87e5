package com.renreria.mate.event.livemode;

/**
 * Event published to start a livemode fragment
 */
public class StartFragmentLiveModeEvent {
}
