package com.renreria.mate.undo.operation;

/**
 * Told when a chain of operations has been recorded or performed.
 */
public interface OperationChainListener {

    void onChainEnded();
}
