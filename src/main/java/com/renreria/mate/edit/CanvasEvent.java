/*
 * Blocking event tagged with one of three canvas actions, created only within this package.
 */
package com.renreria.mate.edit;

public class CanvasEvent  extends BlockingEvent {

    final Type type;

    CanvasEvent(Type type) {
        this.type = type;
    }

    enum Type {
        DISPOSE,
        DRAW_STROKES,
        CLEAR;
    }
}
