/*
 * RelativeLayout that passes a touch to normal handling only on a down, and on an up that comes
 * within 200 ms of the last down. A quick tap outside the chooser list therefore triggers its
 * click behaviour, while a long press or drag release does not. Other actions, such as move or
 * cancel, return false.
 */
package com.renreria.mate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.Calendar;

/**
 * A custom view for "Send to" activity that it's used when user click outside the list
 */
public class CustomIntentChooserDismissView extends RelativeLayout{

    /**
     * In milliseconds, compared against wall-clock time read through Calendar.
     */
    private static final int MAX_CLICK_DURATION = 200;
    private long startClickTime;

    public CustomIntentChooserDismissView(Context context) {
        super(context);
    }

    public CustomIntentChooserDismissView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomIntentChooserDismissView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomIntentChooserDismissView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retValue = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startClickTime = Calendar.getInstance().getTimeInMillis();
                retValue = super.onTouchEvent(event);
                break;
            }
            case MotionEvent.ACTION_UP: {
                long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                // If the down was at t, an up at t+150 reaches super and can fire a click; an up
                // at t+250 returns false, and super never sees it.
                if(clickDuration < MAX_CLICK_DURATION) {
                    retValue = super.onTouchEvent(event);
                }
            }
        }
        return retValue;
    }
}
