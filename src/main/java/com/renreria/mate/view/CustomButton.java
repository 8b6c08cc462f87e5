/*
 * Button that applies the robotomedium.ttf asset typeface and, on API 21 and later, removes the
 * state list animator; each of the four constructors runs the same initializer after super.
 */
package com.renreria.mate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Custom @Button class that uses robotomedium.ttf typeface
 */
public class CustomButton extends Button {

    public CustomButton(Context context) {
        super(context);
        initTypeface();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypeface();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initTypeface();
    }

    /**
     * overide typeface setting to robotomedium.ttf
     */
    private void initTypeface() {
        // Layout editor previews run in edit mode, where the typeface is not changed and the
        // default font is shown.
        if (!isInEditMode()) {
            AssetManager mgr = getResources().getAssets();
            // Each button loads the font from assets again; nothing here caches it.
            Typeface tf = Typeface.createFromAsset(mgr, "robotomedium.ttf");
            setTypeface(tf);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Null removes the elevation animation that Material buttons run on press.
            setStateListAnimator(null);
        }
    }
}
