/*
 * A LinearLayout that lets only the touch-down and quick releases reach its default touch
 * handling. A brief tap can register as a click there, while moves and longer presses are dropped.
 */
package com.renreria.mate.view.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.Calendar;

public class CustomIntentChooserTopSpace extends LinearLayout {

    /**
     * The threshold is in milliseconds. A release 99 ms after the press is passed on; one at 150
     * ms is not.
     */
    private static final int MAX_CLICK_DURATION = 100;
    private long startClickTime;

    public CustomIntentChooserTopSpace(final Context context) {
        super(context);
    }

    public CustomIntentChooserTopSpace(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomIntentChooserTopSpace(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomIntentChooserTopSpace(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:startClickTime = Calendar.getInstance().getTimeInMillis();return super.onTouchEvent(e);
            case MotionEvent.ACTION_UP:long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;if(clickDuration < MAX_CLICK_DURATION) return super.onTouchEvent(e);
        }return false;
    }

}
