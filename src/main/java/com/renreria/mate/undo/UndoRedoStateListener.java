package com.renreria.mate.undo;

import com.renreria.mate.undo.operation.Operation;

/**
 * Takes the undoable commands that the editor records.
 */
public interface UndoRedoStateListener {

    void addCommand(Operation operation);

    void clearRedoStack();
}
