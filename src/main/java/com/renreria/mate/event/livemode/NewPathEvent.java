package com.renreria.mate.event.livemode;

import com.renreria.mate.cloud.manager.Stroke;

import java.util.List;

/**
 * publish when a new stroke is added
 */
public class NewPathEvent {
	/**
	 * The list is stored as passed, not copied; null is accepted.
	 */
	public final List<Stroke> strokes;

	public NewPathEvent(List<Stroke> strokes) {
		this.strokes = strokes;
	}
}
