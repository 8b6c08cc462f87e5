/*
 * Undo step that inserts a layer at an index through the performer and returns a removal of the
 * same layer and index, so undo and redo alternate between the two classes.
 */
package com.renreria.mate.undo.operation.layers;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.undo.operation.Operation;

/**
 * Puts the layer in at the index; its inverse takes it out again.
 */
public class AddLayerOperation implements Operation {

    private final LayerOperationPerformer performer;
    private final Layer layer;
    private final int index;

    public AddLayerOperation(LayerOperationPerformer performer, Layer layer, int index) {
        this.performer = performer;
        this.layer = layer;
        this.index = index;
    }

    @Override
    public Operation perform() {
        performer.addLayer(layer, index);
        // Same index as the insert, so the removal takes out exactly this layer.
        return new RemoveLayerOperation(performer, layer, index);
    }
}
