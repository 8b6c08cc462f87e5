/*
 * Declares an empty class; it holds no state and defines no behavior.
 */
package com.renreria.mate.undo.operation.layers;

public class SelectLayerOperation {
}
