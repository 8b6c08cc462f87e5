/*
 * Undo step that moves one layer between two positions through the performer, carrying no layer of
 * its own, only the two indexes.
 */
package com.renreria.mate.undo.operation.layers;

import com.renreria.mate.undo.operation.Operation;

/**
 * Moves a layer from one position to another; its inverse moves it back.
 */
public class MoveLayerOperation implements Operation {

    private final LayerOperationPerformer performer;
    private final int fromPosition;
    private final int toPosition;

    public MoveLayerOperation(LayerOperationPerformer performer, int fromPosition, int toPosition) {
        this.performer = performer;
        this.fromPosition = fromPosition;
        this.toPosition = toPosition;
    }

    @Override
    public Operation perform() {
        performer.moveLayer(fromPosition, toPosition);
        // Swapping the positions gives the inverse: a move from 2 to 5 returns a move from 5 to 2,
        // which puts the layer back.
        return new MoveLayerOperation(performer, toPosition, fromPosition);
    }
}
