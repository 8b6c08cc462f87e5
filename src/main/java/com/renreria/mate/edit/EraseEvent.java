/*
 * Blocking event that carries only the phase of an erase gesture, readable within this package.
 */
package com.renreria.mate.edit;

import com.renreria.ink.path.PathUtils;

public class EraseEvent extends BlockingEvent {

    final PathUtils.Phase phase;

    EraseEvent(PathUtils.Phase phase) {
        this.phase = phase;
    }
}
