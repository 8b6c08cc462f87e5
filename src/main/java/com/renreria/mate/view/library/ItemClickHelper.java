package com.renreria.mate.view.library;

import android.support.v7.widget.RecyclerView;

/**
 * Selection query and click callbacks, keyed by the item's adapter position.
 */
public interface ItemClickHelper {

    boolean isItemSelected(int position);

    boolean onLongPress(RecyclerView.ViewHolder holder, int position);

    void onItemClick(RecyclerView.ViewHolder holder, int position);
}
