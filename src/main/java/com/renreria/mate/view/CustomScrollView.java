/*
 * A ScrollView whose constructors recolor the platform overscroll glow and edge drawables. Its
 * overscroll effect is off while scrolling toward the top and on otherwise, and its fading edges
 * use a fixed background color.
 */
package com.renreria.mate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.core.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.renreria.mate.R;

public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context) {
        super(context);
        changeGlowEffect();
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeGlowEffect();
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        changeGlowEffect();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        changeGlowEffect();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // t below oldt means the view moved toward the top, for example from 200 to 150, so
        // overscroll is disabled; a move from 150 to 200, or no vertical change, enables it.
        if (t < oldt) {
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        } else {
            setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }
    }

    @Override
    public int getSolidColor() {
        return getResources().getColor(R.color.on_boarding_background);
    }

    /**
     * Looks up platform drawables by name. getIdentifier returns 0 when a name is absent, and
     * loading ID 0 throws NotFoundException. That exception is caught and logged, so construction
     * continues with the default colors.
     */
    void changeGlowEffect() {
        int glowDrawableId = getContext().getResources().getIdentifier("overscroll_glow", "drawable", "android");
        try {
            Drawable androidGlow = ResourcesCompat.getDrawable(getContext().getResources(), glowDrawableId, null);
            androidGlow.setColorFilter(Color.parseColor("#b7b7b7"), PorterDuff.Mode.SRC_IN);
        } catch (Resources.NotFoundException e) {
            Log.w("CustomScrollView", "Failed to override glow color!");
        }

        try {
            int edgeDrawableId = getContext().getResources().getIdentifier("overscroll_edge", "drawable", "android");
            Drawable androidEdge = ResourcesCompat.getDrawable(getContext().getResources(), edgeDrawableId, null);
            androidEdge.setColorFilter(Color.parseColor("#b7b7b7"), PorterDuff.Mode.SRC_IN);
        } catch (Resources.NotFoundException e) {
            Log.w("CustomScrollView", "Failed to override edge color!");
        }
    }
}
