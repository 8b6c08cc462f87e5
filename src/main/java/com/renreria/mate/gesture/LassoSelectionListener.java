package com.renreria.mate.gesture;

/**
 * A selection listener for the lasso: drags move the selection, a long press opens its menu.
 */
public abstract class LassoSelectionListener implements GestureListeners.SelectionGestureListener {
}
