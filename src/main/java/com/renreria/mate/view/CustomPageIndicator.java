/*
 * Draws a row of evenly spaced dots, redrawing whenever the step count or the current step
 * changes.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per step; the dots up to the current step are filled.
 */
public class CustomPageIndicator extends View {

    /**
     * The two paints get fixed colours in the constructor.
     */
    private final Paint done = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint todo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int progress;

    public CustomPageIndicator(Context context) {
        // Delegates with null attributes so that both constructors set up the paints.
        this(context, null);
    }

    public CustomPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        done.setColor(0xFF1E88E5);
        todo.setColor(0xFFBDBDBD);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count == 0) {
            // With no steps there is nothing to draw, and dividing by a count of 0 would make the
            // step width infinite.
            return;
        }
        // Each dot gets an equal cell of width getWidth() divided by count, and sits centred in
        // its cell. For example, a width of 300, height 40 and count 5 give a step of 60, a radius
        // of min(60, 40) / 4 = 10, and centres at x = 30, 90, 150, 210 and 270; with progress 2
        // the first two dots are filled.
        float step = getWidth() / (float) count;
        float radius = Math.min(step, getHeight()) / 4f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(step * (i + 0.5f), getHeight() / 2f, radius, i < progress ? done : todo);
        }
    }
}
