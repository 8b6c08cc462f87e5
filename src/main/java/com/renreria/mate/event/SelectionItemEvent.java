/*
 * Immutable event carrying how many items are selected, fixed at construction.
 */
package com.renreria.mate.event;

public class SelectionItemEvent {
    private final int selectedItemCount;


    public SelectionItemEvent(int selectedItems) {
        this.selectedItemCount = selectedItems;
    }

    public int getSelectedItemCount() {
        return selectedItemCount;
    }
}
