/*
 * Blocking event carrying a gesture phase with integer pointer coordinates. All three values are
 * final and exposed through getters, and only this package can construct it.
 */
package com.renreria.mate.edit;

import com.renreria.ink.path.PathUtils;

public class MoveEvent extends BlockingEvent {

    private final PathUtils.Phase phase;
    private final int pointerX;
    private final int pointerY;

    MoveEvent(PathUtils.Phase phase, int pointerX, int pointerY) {
        this.phase = phase;
        this.pointerX = pointerX;
        this.pointerY = pointerY;
    }

    public PathUtils.Phase getPhase() {
        return phase;
    }

    public int getPointerX() {
        return pointerX;
    }

    public int getPointerY() {
        return pointerY;
    }
}
