/*
 * Finds the toolbar and overflow button among this layout's children by id, and hands one click
 * listener to the toolbar's buttons. setToolbarItemsListener walks the toolbar's view tree depth
 * first. Containers that are not clickable are searched through, and each clickable container or
 * leaf with an id gets the listener.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.renreria.mate.R;

/**
 * A screen with a transparent toolbar (R.id.toolbar_transparent) whose buttons report their
 * clicks to one listener.
 */
public class ToolbarView extends FrameLayout {

    public ToolbarView(Context context) {
        super(context);
    }

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ToolbarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public Toolbar getToolbar() {
        // Null when the layout inflated into this view has no such id; setListener then does
        // nothing.
        return findViewById(R.id.toolbar_transparent);
    }

    public View getOverFlowButton() {
        return findViewById(R.id.btn_overflow);
    }

    /** Every view with an id in the toolbar (its menu layout's buttons) reports to the listener. */
    public void setToolbarItemsListener(View.OnClickListener listener) {
        setListener(getToolbar(), listener);
    }

    private static void setListener(View view, View.OnClickListener listener) {
        // A clickable container is treated as one button, so its children are not visited; a view
        // without an id, or null, is passed over.
        if (view instanceof ViewGroup && !view.isClickable()) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setListener(group.getChildAt(i), listener);
            }
        } else if (view != null && view.getId() != View.NO_ID) {
            view.setOnClickListener(listener);
        }
    }
}
