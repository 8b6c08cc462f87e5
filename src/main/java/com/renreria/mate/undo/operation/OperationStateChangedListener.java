/*
 * Callback interface that receives the OperationManager whose state change is being reported.
 */
package com.renreria.mate.undo.operation;

import com.renreria.mate.undo.OperationManager;

public interface OperationStateChangedListener {

    public void stateChanged (OperationManager manager);

}
