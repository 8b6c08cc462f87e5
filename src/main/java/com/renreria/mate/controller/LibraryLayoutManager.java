/*
 * A GridLayoutManager with nothing of its own; the constructor passes span count, orientation and
 * reverse layout straight through.
 */
package com.renreria.mate.controller;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The library grid's layout manager.
 */
public class LibraryLayoutManager extends GridLayoutManager {

    public LibraryLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
