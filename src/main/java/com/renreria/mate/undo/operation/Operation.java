package com.renreria.mate.undo.operation;

/**
 * One undoable step. Performing it changes the note and gives the step that takes the change back.
 */
public interface Operation {

    Operation perform();
}
