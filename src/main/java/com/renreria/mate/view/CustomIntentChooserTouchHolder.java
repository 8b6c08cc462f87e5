/*
 * LinearLayout that drags itself up over a chooser list. It watches every touch through
 * onInterceptTouchEvent without stealing it and scrolls its own content with the finger, up to
 * scrollTop. Once fully raised, it sends further upward movement to the child list. On release it
 * animates fully open or closed, depending on whether it passed half of scrollTop. Touches outside
 * the child list also go to the dismiss view, so setChildView must come before touches arrive.
 */
package com.renreria.mate.view;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import androidx.core.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.renreria.mate.view.settings.CustomIntentChooserRecyclerView;

/**
 * A custom view for "Send to" activity that it's used on touch experience
 */
public class CustomIntentChooserTouchHolder extends LinearLayout{

    private CustomIntentChooserRecyclerView childView;
    private CustomIntentChooserDismissView dismissView;
    /**
     * Y of the last successfully handled event in the current gesture.
     */
    private float mLastTouchY = 0;
    private int mActivePointerId = 0;
    /**
     * How far, in pixels, this layout may scroll its own content upward.
     */
    private int scrollTop;
    /**
     * How far the sheet is dragged, kept between 0 and scrollTop.
     */
    private int counter = 0;
    /**
     * Upward drag applied to the list after full expansion, floored at 0. While it is non-zero,
     * middle-range moves leave counter unchanged.
     */
    private int counterRecyclerView = 0;
    private boolean listIsScrollable = false;

    public CustomIntentChooserTouchHolder(Context context) {
        super(context);
    }

    public CustomIntentChooserTouchHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomIntentChooserTouchHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomIntentChooserTouchHolder(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setListIsScrollable(boolean listIsScrollable) {
        this.listIsScrollable = listIsScrollable;
    }

    public void setScrollTop(int scrollTop) {
        this.scrollTop = scrollTop;
    }

    public void setChildView(CustomIntentChooserRecyclerView childView) {
        this.childView = childView;
    }

    public void setDismissView(CustomIntentChooserDismissView dismissView) {
        this.dismissView = dismissView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs the drag tracking on each event but returns false, so the children still receive
        // every event.
        onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = MotionEventCompat.getActionIndex(event);
                final float y = MotionEventCompat.getY(event, pointerIndex);

                // Remember where we started
                mLastTouchY = y;

                // Save the ID of this pointer
                mActivePointerId = MotionEventCompat.getPointerId(event, 0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // Find the index of the active pointer and fetch its position
                try {

                    // If the active pointer is gone, the index is -1 and getY throws
                    // IllegalArgumentException; the catch below then skips this move.
                    final int pointerIndex = MotionEventCompat.findPointerIndex(event, mActivePointerId);

                    final float y = MotionEventCompat.getY(event, pointerIndex);
                    final float dy = y - mLastTouchY;
                    // Upward finger movement is positive: y from 500 to 480 gives dy = -20 and
                    // scrollHeight = 20.
                    int scrollHeight = (int) -dy;

                    // Clamped at the top. With scrollTop 300, counter 290 and scrollHeight 20,
                    // scrollHeight becomes the 10 pixels of overflow and counter becomes 300. At
                    // the bottom, counter 5 with scrollHeight -20 gives -5 and counter 0.
                    if (counter + scrollHeight > scrollTop) {
                        scrollHeight = (counter + scrollHeight) - scrollTop;
                        counter = scrollTop;
                    } else if (counter + scrollHeight < 0) {
                        scrollHeight = -counter;
                        counter = 0;
                    } else {
                        if (counterRecyclerView == 0) {
                            counter += scrollHeight;
                        }
                    }

                    // Between the limits, the layout scrolls itself only while the list sits at
                    // its top and no list drag is pending.
                    if (counter < scrollTop && counter > 0) {
	                    if (counterRecyclerView == 0 && childView.isRecyclerViewOnTop()) {
		                    scrollBy(0, scrollHeight);
	                    }
                    } else if (counter == scrollTop) {
                        // At full expansion the raw drag goes to counterRecyclerView, and any
                        // remaining scrollHeight scrolls the list if it is scrollable.
                        counterRecyclerView += (int) -dy;
                        if (counterRecyclerView < 0) {
                            counterRecyclerView = 0;
                        } else {
                            if (listIsScrollable) {
                                childView.scrollBy(0, scrollHeight);
                            }
                        }
                    }
                    mLastTouchY = y;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                ObjectAnimator animator;
                // Snaps by integer half: with scrollTop 300, a counter of 150 or more opens the
                // sheet and anything less closes it. Closing also clears the list drag.
                if (counter >= (scrollTop / 2)) {
                    // Animates the View's scrollY property over 200 ms.
                    animator = ObjectAnimator.ofInt(this, "scrollY", scrollTop).setDuration(200);
                    counter = scrollTop;
                } else {
                    animator = ObjectAnimator.ofInt(this, "scrollY", 0).setDuration(200);
                    counter = 0;
                    counterRecyclerView = 0;
                }

                animator.start();
                break;
            }
        }

        if (dismissView != null) {
            // Compares screen-raw coordinates with the list's on-screen bounds.
            if (!isPointInsideView(event.getRawX(), event.getRawY(), childView)) {
                dismissView.onTouchEvent(event);
            }
        }
        // Consumes every event it receives.
        return true;
    }

    /**
     * @return boolean value if the x and y position is inside the view or not
     */
    public static boolean isPointInsideView(float x, float y, View view){
        int[] location = new int[2];
        view.getLocationOnScreen( location );
        int viewX = location[0];
        int viewY = location[1];
        // Bounds are exclusive, so a point exactly on an edge counts as outside.
        return !(x <= viewX || x >= viewX + view.getWidth() || y <= viewY
                || y >= viewY + view.getHeight());
    }
}
