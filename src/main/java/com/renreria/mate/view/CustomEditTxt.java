package com.renreria.mate.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field whose hint is given as a string resource.
 */
public class CustomEditTxt extends AppCompatEditText {

    public CustomEditTxt(Context context) {
        super(context);
    }

    public CustomEditTxt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomHint(int hintResId) {
        setHint(hintResId);
    }
}
