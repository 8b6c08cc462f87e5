/*
 * A grid RecyclerView that lets only the touch-down and quick releases reach RecyclerView's own
 * touch handling. It can also report whether the list sits at its top.
 */
package com.renreria.mate.view.settings;

import android.content.Context;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Calendar;

public class CustomIntentChooserRecyclerView extends RecyclerView {

    /**
     * The threshold is in milliseconds. A release 99 ms after the press is passed on; one at 150
     * ms is swallowed.
     */
    private static final int MAX_CLICK_DURATION = 100;
    private long startClickTime;

    public CustomIntentChooserRecyclerView(final Context context) {
        super(context);
    }

    public CustomIntentChooserRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomIntentChooserRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This assumes a GridLayoutManager; any other manager causes a ClassCastException. It returns
     * true only when item 0 is the first fully visible item. When no item is fully visible, the
     * position is -1 and the result is false.
     */
    public boolean isRecyclerViewOnTop() {
        final int appsPerRow = ((GridLayoutManager) this.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        return appsPerRow == 0;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:startClickTime = Calendar.getInstance().getTimeInMillis();return super.onTouchEvent(e);
            case MotionEvent.ACTION_UP:long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;if(clickDuration < MAX_CLICK_DURATION) return super.onTouchEvent(e);
        }return false;
    }

}
