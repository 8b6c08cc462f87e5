package com.renreria.mate.event.livemode;

/**
 * Status values of a livemode session; no data travels with them.
 */
public enum LiveModeStatusEvent {
	// when allow/reject to a receive request
	REQUEST_START,
	// when start livemode collaboration
	START,
	// when layer is saved on a livemode session
	SAVE_COMPLETE,
	// when exit from a livemode collaboration
	EXIT
}
