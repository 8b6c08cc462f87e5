// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.rasterization;

import android.graphics.Color;

/** Colour, width and brush a stroke is drawn with. A NaN width means the path carries widths. */
public class StrokePaint {

    private StrokeBrush strokeBrush;
    private int color = Color.BLACK;
    private float width = Float.NaN;
    private float alpha = Float.NaN;

    public StrokePaint() {
        this(new SolidColorBrush());
    }

    public StrokePaint(StrokeBrush strokeBrush) {
        this.strokeBrush = strokeBrush;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getWidth() {
        return width;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setStrokeBrush(StrokeBrush strokeBrush) {
        this.strokeBrush = strokeBrush;
    }
}
