/*
 * Subclass of CaseTextView that passes all four standard view constructors through unchanged, plus
 * a private helper that applies the robotomedium.ttf asset as the typeface.
 */
package com.renreria.mate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class CustomTextViewRobotoMedium extends CaseTextView {

    public CustomTextViewRobotoMedium(Context context) {
        super(context);
    }

    public CustomTextViewRobotoMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextViewRobotoMedium(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public CustomTextViewRobotoMedium(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Typeface.createFromAsset builds a new Typeface on every call and throws if the asset cannot
     * be found.
     */
    private void setTypefaceStyle() {
        setTypeface(Typeface.createFromAsset(getResources().getAssets(), "robotomedium.ttf"));
    }
}
