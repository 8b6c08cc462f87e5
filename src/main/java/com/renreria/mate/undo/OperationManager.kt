package com.renreria.mate.undo

import com.renreria.mate.undo.operation.Operation
import java.util.ArrayDeque

/**
 * The editor's undo and redo history, shared by the screens: at most [maxOperations] commands are
 * kept, the oldest dropped first.
 */
class OperationManager private constructor(private var maxOperations: Int) {

    private val undoStack = ArrayDeque<Operation>()
    private val redoStack = ArrayDeque<Operation>()
    private var changed = false

    fun canUndo(): Boolean = undoStack.isNotEmpty()

    fun canRedo(): Boolean = redoStack.isNotEmpty()

    /** Whether a command was recorded, undone or redone since the last [reset]. */
    fun hasChanges(): Boolean = changed

    /** Records a command that was just done; a new command ends what could be redone. */
    fun save(operation: Operation) {
        undoStack.push(operation)
        while (undoStack.size > maxOperations) undoStack.removeLast()
        redoStack.clear()
        changed = true
    }

    fun clearRedo() {
        redoStack.clear()
    }

    fun undo() {
        val operation = undoStack.pollFirst() ?: return
        redoStack.push(operation.perform())
        changed = true
    }

    fun redo() {
        val operation = redoStack.pollFirst() ?: return
        undoStack.push(operation.perform())
        changed = true
    }

    /** Marks the history as saved; [clearHistory] also forgets what could be undone or redone. */
    fun reset(clearHistory: Boolean) {
        if (clearHistory) {
            undoStack.clear()
            redoStack.clear()
        }
        changed = false
    }

    companion object {
        private const val DEFAULT_MAX_OPERATIONS = 20
        private var instance: OperationManager? = null

        @JvmStatic
        fun getInstance(): OperationManager = getInstance(DEFAULT_MAX_OPERATIONS)

        @JvmStatic
        @Synchronized
        fun getInstance(maxOperations: Int): OperationManager {
            val manager = instance ?: OperationManager(maxOperations).also { instance = it }
            manager.maxOperations = maxOperations
            return manager
        }
    }
}
