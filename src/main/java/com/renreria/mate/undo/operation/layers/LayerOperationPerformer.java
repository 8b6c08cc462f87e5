package com.renreria.mate.undo.operation.layers;

import com.renreria.mate.cloud.manager.Layer;

/**
 * Changes the note's list of layers for the layer operations.
 */
public interface LayerOperationPerformer {

    void addLayer(Layer layer, int atIndex);

    void removeLayer(int atIndex);

    void moveLayer(int fromPosition, int toPosition);
}
