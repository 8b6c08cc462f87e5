/*
 * Blocking event with public final fields: a path chunk to draw and a flag choosing whether the
 * full path is drawn.
 */
package com.renreria.mate.edit;

import com.renreria.ink.path.PathChunk;

public class UpdateStrokeEvent extends BlockingEvent {

    public final PathChunk pathChunk;
    public final boolean drawFullPath;

    public UpdateStrokeEvent(PathChunk pathChunk, boolean drawFullPath) {
        this.pathChunk = pathChunk;
        this.drawFullPath = drawFullPath;
    }
}
