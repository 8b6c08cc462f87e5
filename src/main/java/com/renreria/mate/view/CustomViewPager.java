/*
 * A ViewPager that swallows no touches, so the current page changes only through its
 * setCurrentItem wrappers.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A step pager: the steps are changed by the app, not by swiping.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false from both touch methods keeps ViewPager's drag handling from running, so
        // a swipe never turns the page.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * jumpToPosition, jumpBackToPosition and setItemPositionNoAnimation all make the same
     * unanimated move; only setItemPositionWithAnimation scrolls smoothly.
     */
    public void jumpToPosition(int position) {
        setCurrentItem(position, false);
    }

    public void jumpBackToPosition(int position) {
        setCurrentItem(position, false);
    }

    public void setItemPositionWithAnimation(int position) {
        setCurrentItem(position, true);
    }

    public void setItemPositionNoAnimation(int position) {
        setCurrentItem(position, false);
    }
}
