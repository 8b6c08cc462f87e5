package com.renreria.mate.view;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * {@link ViewPager} extension  which allows to adjust animation duration
 */
public class ExtendedViewPager extends ViewPager {

    /**
     * Exact name of ViewPager's private scroller field. If the field is absent, setCustomScroller
     * only prints the stack trace and the pager keeps its own scroller.
     */
    private static final String SCROLLER_FIELD = "mScroller";
    private static final float DEFAULT_DURATION_SCALE = 2.0f;
    private static final int DEFAULT_FIXED_DURATION = 250;

    private Scroller scroller;
    private float scrollerDurationScaleFactor = 1f;

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets custom interpolator to use when we change pages
     *
     * @param interpolator any interpolator implementation
     */
    public void setScrollInterpolator(Interpolator interpolator) {
        ScaledDurationScroller scroller = new ScaledDurationScroller(getContext(),
                interpolator);
        // Carries over the last factor from setScrollDurationFactor, which is 1 until set, not the
        // scroller's own default of 2.0.
        scroller.setScrollDurationFactor(scrollerDurationScaleFactor);
        setCustomScroller(scroller);
    }

    /**
     * Sets custom interpolator and duration to use when we change pages
     *
     * @param interpolator any interpolator implementation
     * @param duration     fixed durations to use
     */
    public void setScrollInterpolatorAndDuration(Interpolator interpolator, int duration) {
        FixedDurationScroller scroller = new FixedDurationScroller(getContext(), interpolator);
        scroller.setScrollDuration(duration);
        setCustomScroller(scroller);
    }
    /**
     * Sets custom multiplier to use when we change pages
     *
     * @param scrollFactor size of duration multiplier
     */
    public void setScrollDurationFactor(float scrollFactor) {
        scrollerDurationScaleFactor = scrollFactor;
        // A scaled scroller already installed is updated in place, so its interpolator is kept.
        // Any other scroller, including a fixed one, is replaced by a scaled scroller with the
        // default interpolator.
        if (this.scroller != null && this.scroller instanceof ScaledDurationScroller) {
            ((ScaledDurationScroller) this.scroller).setScrollDurationFactor(scrollerDurationScaleFactor);
        } else {
            ScaledDurationScroller scroller = new ScaledDurationScroller(getContext());
            scroller.setScrollDurationFactor(scrollerDurationScaleFactor);
            setCustomScroller(scroller);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A disabled pager never intercepts touches, so swipes reach its children instead of
        // turning pages.
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    /**
     * Sets custom duration to use when we change pages
     *
     * @param scrollFixedDuration fixed duration
     */
    public void setScrollDuration(int scrollFixedDuration) {
        // Same rule as setScrollDurationFactor: update an installed fixed scroller in place,
        // otherwise replace the scroller and lose any custom interpolator.
        if (this.scroller != null && this.scroller instanceof FixedDurationScroller) {
            ((FixedDurationScroller) this.scroller).setScrollDuration(scrollFixedDuration);
        } else {
            FixedDurationScroller scroller = new FixedDurationScroller(getContext());
            scroller.setScrollDuration(scrollFixedDuration);
            setCustomScroller(scroller);
        }
    }

    // Replaces the pager's private scroller via reflection
    private void setCustomScroller(Scroller scroller) {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField(SCROLLER_FIELD);
            scrollerField.setAccessible(true);
            // Recorded before the reflective write, so this field holds the new scroller even if
            // the write throws.
            this.scroller = scroller;
            scrollerField.set(this, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * {@link Scroller} extension which scales the default animation duration
     */
    public static class ScaledDurationScroller extends Scroller {
        /**
         * Applies only when nothing calls setScrollDurationFactor; the outer class always sets the
         * factor.
         */
        private float durationScaleFactor = DEFAULT_DURATION_SCALE;

        public ScaledDurationScroller(Context context) {
            super(context);
        }

        public ScaledDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setScrollDurationFactor(float scrollFactor) {
            durationScaleFactor = scrollFactor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration is scaled and then truncated. A factor of 2.0 turns 250 ms into 500 ms,
            // and 0.5 turns 333 ms into 166 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * durationScaleFactor));
        }
    }

    /**
     * {@link Scroller} extension which allows to setup custom animation duration
     */
    public static class FixedDurationScroller extends Scroller {

        private int duration = DEFAULT_FIXED_DURATION;

        public FixedDurationScroller(Context context) {
            super(context);
        }

        public FixedDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setScrollDuration(int scrollDuration) {
            duration = scrollDuration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is ignored, so every page change lasts this.duration (250 ms
            // by default).
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
}
