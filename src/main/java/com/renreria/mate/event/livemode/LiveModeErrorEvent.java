package com.renreria.mate.event.livemode;

/**
 * Livemode errors
 */
public enum LiveModeErrorEvent {
	// a sync is in progress
	SYNC_IN_PROGRESS,
	// the device is disconnected
	DEVICE_DISCONNECTED,
	// the service is disconnected
	SERVICE_DISCONNECTED
}
