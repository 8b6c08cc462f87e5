package com.renreria.mate.undo.operation;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations undone and redone as one command. Its operations are the inverses of the steps that
 * were done, in the order they were done; performing the chain runs them backwards and gives the
 * chain of their inverses.
 */
public class OperationsChain implements Operation {

    private final OperationChainListener listener;
    private final List<Operation> operations = new ArrayList<>();

    public OperationsChain(OperationChainListener listener) {
        this.listener = listener;
    }

    public void addOperation(Operation operation) {
        operations.add(operation);
    }

    public void onChainEnded() {
        if (listener != null) {
            listener.onChainEnded();
        }
    }

    @Override
    public Operation perform() {
        OperationsChain inverse = new OperationsChain(listener);
        for (int i = operations.size() - 1; i >= 0; i--) {
            inverse.addOperation(operations.get(i).perform());
        }
        onChainEnded();
        return inverse;
    }
}
