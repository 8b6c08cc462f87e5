package com.renreria.mate.rendering;

/**
 * Told when a renderer has drawn what it was asked to.
 */
public interface RenderListener {

    void onRenderFinished();
}
