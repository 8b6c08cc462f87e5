package com.renreria.mate.undo.operation.layers;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.undo.operation.Operation;

/**
 * Takes the layer at the index out; its inverse puts the same layer back there.
 */
public class RemoveLayerOperation implements Operation {

    private final LayerOperationPerformer performer;
    private final Layer layer;
    private final int index;

    public RemoveLayerOperation(LayerOperationPerformer performer, Layer layer, int index) {
        this.performer = performer;
        this.layer = layer;
        this.index = index;
    }

    @Override
    public Operation perform() {
        performer.removeLayer(index);
        return new AddLayerOperation(performer, layer, index);
    }
}
