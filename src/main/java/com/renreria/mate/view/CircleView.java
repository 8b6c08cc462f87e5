/*
 * Children with an id act as buttons and children without one are pictures. The click listener
 * wraps each button's click so it first marks that button activated and then calls the caller's
 * listener. The buttons are read when the listener is set, so it must be set after the children
 * exist.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The orientation circle: a device picture with one button per orientation around it. A click
 * listener set on it is handed to every child button; the selected button is shown activated.
 */
public class CircleView extends FrameLayout {

    public CircleView(Context context) {
        super(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only an ImageView with no id gets the drawable, so the id-carrying buttons keep their own
     * images.
     */
    public void setDrawableResource(int drawableRes) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ImageView && getChildAt(i).getId() == View.NO_ID) {
                ((ImageView) getChildAt(i)).setImageResource(drawableRes);
            }
        }
    }

    public void setSelectedViewId(int viewId) {
        // Clearing every child first keeps at most one child activated; an id not found leaves all
        // of them cleared.
        deselectViews();
        // findViewById searches the whole subtree, while deselectViews reaches only direct
        // children.
        View selected = findViewById(viewId);
        if (selected != null) {
            selected.setActivated(true);
        }
    }

    public void deselectViews() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setActivated(false);
        }
    }

    /**
     * super is not called, so the frame itself never gets the listener; only children with an id
     * do.
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getId() != View.NO_ID) {
                child.setOnClickListener(v -> {
                    // Selection runs even with a null listener, so a tap still moves the
                    // highlight.
                    setSelectedViewId(v.getId());
                    if (listener != null) {
                        listener.onClick(v);
                    }
                });
            }
        }
    }
}
