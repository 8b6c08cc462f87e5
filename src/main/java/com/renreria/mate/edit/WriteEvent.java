/*
 * Blocking event that carries only the phase of a writing gesture, readable within this package.
 */
package com.renreria.mate.edit;

import com.renreria.ink.path.PathUtils;

public class WriteEvent extends BlockingEvent {

    final PathUtils.Phase phase;

    WriteEvent(PathUtils.Phase phase) {
        this.phase = phase;
    }
}
