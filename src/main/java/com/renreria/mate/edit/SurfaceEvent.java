/*
 * Blocking event reporting a surface texture change of one of four kinds, with its size. The
 * constructor without a size sets width and height to -1, so readers can tell that no size was
 * given.
 */
package com.renreria.mate.edit;

import android.graphics.SurfaceTexture;

public class SurfaceEvent extends BlockingEvent {

    final Type type;
    final SurfaceTexture surfaceTexture;
    final int width;
    final int height;

    SurfaceEvent(Type type, SurfaceTexture surfaceTexture, int width, int height) {
        this.type = type;
        this.surfaceTexture = surfaceTexture;
        this.width = width;
        this.height = height;
    }

    SurfaceEvent(Type type, SurfaceTexture surfaceTexture) {
        this.type = type;
        this.surfaceTexture = surfaceTexture;
        this.width = -1;
        this.height = -1;
    }

    enum Type {
        AVAILABLE,
        CHANGED,
        UPDATED,
        DESTROYED
    }
}
