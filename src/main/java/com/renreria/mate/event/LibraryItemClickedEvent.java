/*
 * Reports a click on a library item, carrying the clicked view and, optionally, its position.
 */
package com.renreria.mate.event;

import android.view.View;

public class LibraryItemClickedEvent {

    private View clickedView;
    private int position;
    
    /**
     * Position stays 0 here, which cannot be told apart from a click on the first item.
     */
    public LibraryItemClickedEvent(View clickedView) {
        this.clickedView = clickedView;
    }
    
    public LibraryItemClickedEvent(View clickedView, int position) {
        super();
        this.clickedView = clickedView;
        this.position = position;
    }

    public View getClickedView() {
        return clickedView;
    }
    
    public int getPosition() {
        return position;
    }
}
