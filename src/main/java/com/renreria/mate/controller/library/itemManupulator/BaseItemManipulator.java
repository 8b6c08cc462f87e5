package com.renreria.mate.controller.library.itemManupulator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The selection state of a grid of items (notes or groups) and the handling of their clicks.
 */
public abstract class BaseItemManipulator {

    public abstract int getItemCount();

    public abstract List<Integer> getSelectedPositions();

    public abstract boolean isSelectionMode();

    public boolean isItemSelected(int position) {
        return getSelectedPositions().contains(position);
    }

    public abstract void onAddItemClick();

    public abstract void onItemClick(RecyclerView.ViewHolder holder, int position);
}
