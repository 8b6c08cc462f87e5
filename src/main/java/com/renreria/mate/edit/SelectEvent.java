/*
 * Blocking event that carries only the phase of a selection gesture, readable within this package.
 */
package com.renreria.mate.edit;

import com.renreria.ink.path.PathUtils;

public class SelectEvent extends BlockingEvent {

    final PathUtils.Phase phase;

    SelectEvent(PathUtils.Phase phase) {
        this.phase = phase;
    }
}
