/*
 * A TextView that adds only the four standard constructors.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Plain TextView base of CustomTextViewRobotoMedium.
 */
public class CaseTextView extends TextView {

    public CaseTextView(Context context) {
        super(context);
    }

    public CaseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CaseTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This form passes a default style resource as well as the theme attribute; TextView offers it
     * from API level 21.
     */
    public CaseTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
