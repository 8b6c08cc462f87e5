/*
 * Event carrying a PathChunk, which the constructor stores in a final field.
 */
package com.renreria.mate.event.livemode;

import com.renreria.ink.path.PathChunk;

/**
 * publish when path changes
 */
public class CurrentPathEvent {
	public final PathChunk pathChunk;

	public CurrentPathEvent(PathChunk pathChunk) {
		this.pathChunk = pathChunk;
	}
}
