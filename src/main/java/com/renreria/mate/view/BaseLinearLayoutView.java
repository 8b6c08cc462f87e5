/*
 * A LinearLayout with the four standard view constructors and two public hooks whose bodies are
 * empty here.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Base of the app's screen views: a LinearLayout that takes its click handler from a controller.
 */
public class BaseLinearLayoutView extends LinearLayout {

    public BaseLinearLayoutView(Context context) {
        super(context);
    }

    public BaseLinearLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseLinearLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseLinearLayoutView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Empty in this class: the listener is neither stored nor set, so on a plain instance the call
     * changes nothing.
     */
    public void delegateClickHandling(View.OnClickListener clickListener) {
    }

    /**
     * Also empty here, so calling it leaves the view as it was.
     */
    public void setViewAttributes() {
    }
}
