/*
 * Gives each library item equal space on all sides, and header items space only above and below,
 * so headers reach both side edges of the grid.
 */
package com.renreria.mate.view.library;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.adapter.LibraryRecyclerViewAdapter;

/**
 * Spaces the library's items by the grid padding on each side; a header row spans the grid with
 * no side space.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final LibraryRecyclerViewAdapter adapter;
    private final int spanCount;
    private final int padding;

    public SpaceItemDecoration(LibraryRecyclerViewAdapter adapter, int spanCount, int padding) {
        this.adapter = adapter;
        this.spanCount = spanCount;
        this.padding = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && adapter.isItemHeader(position)) {
            outRect.set(0, padding, 0, padding);
        } else {
            // Each item adds its own padding, so neighbours are twice the padding apart while the
            // outer edge gets it once: padding 8 gives 16 between items and 8 at the edge. A view
            // without an adapter position is spaced as an item.
            outRect.set(padding, padding, padding, padding);
        }
    }

    public int getSpanCount() {
        return spanCount;
    }
}
