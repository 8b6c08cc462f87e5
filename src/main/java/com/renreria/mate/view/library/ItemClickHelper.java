/*
 * Callbacks that ask whether a RecyclerView position is selected and handle clicks and long
 * presses on its items.
 */
package com.renreria.mate.view.library;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemClickHelper {

    boolean isItemSelected(int position);

    boolean onLongPress(RecyclerView.ViewHolder holder, int position);

    void onItemClick(RecyclerView.ViewHolder holder, int position);
}
