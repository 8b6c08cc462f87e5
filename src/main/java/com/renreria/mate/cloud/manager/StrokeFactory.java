/*
 * Supplies the cloud layer with new Stroke instances, each bound to the layer set last; calling
 * setLayer retargets the same factory before later get calls.
 */
package com.renreria.mate.cloud.manager;

import androidx.annotation.NonNull;

import cloud.renreria.com.wacomcloud.manager.CloudNodeFactory;

public class StrokeFactory implements CloudNodeFactory<Stroke> {

    private Layer layer;

    public StrokeFactory(@NonNull Layer layer) {
        this.layer = layer;
    }

    public void setLayer(@NonNull Layer layer) {
        this.layer = layer;
    }

    @Override
    public Stroke get() {
        return new Stroke(layer);
    }

}
