/*
 * A seek bar that paints evenly spaced tick marks under its track, one per step from 0 to getMax
 * inclusive, with spacing and size fixed in density-independent pixels.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The wide split bar: a seek bar with one tick for each path, spaceBetween pixels apart.
 */
public class SplitBar extends SeekBar {

    private final int spaceBetween;
    private final int tickSize;
    private final Paint tickPaint = new Paint();

    public SplitBar(Context context) {
        this(context, null);
    }

    public SplitBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 16 dp between ticks and 2 dp tick width; at density 2 these are 32 and 4 pixels.
        spaceBetween = Math.round(16 * density);
        tickSize = Math.round(2 * density);
        tickPaint.setColor(0xFF808080);
    }

    public int getSpaceBetween() {
        return spaceBetween;
    }

    public int getTickSize() {
        return tickSize;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int cy = getHeight() / 2;
        // Tick i sits at paddingLeft + i × spaceBetween and spans six tick sizes vertically around
        // the centre. At density 2, tick 3 is 96 pixels past the padding and 24 pixels tall. Ticks
        // are drawn before super, so the track and thumb cover them.
        for (int i = 0; i <= getMax(); i++) {
            int x = getPaddingLeft() + i * spaceBetween;
            canvas.drawRect(x, cy - 3 * tickSize, x + tickSize, cy + 3 * tickSize, tickPaint);
        }
        super.onDraw(canvas);
    }
}
