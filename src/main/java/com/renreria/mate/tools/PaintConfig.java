package com.renreria.mate.tools;

import android.content.Context;

import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.SolidColorBrush;
import com.renreria.ink.rasterization.StrokeBrush;
import com.renreria.ink.rasterization.StrokePaint;

/**
 * Settings of a vector (solid colour) paint; RasterPaintConfig overrides them for the particle
 * brush.
 */
public class PaintConfig {

    private final int id;
    private BlendMode blendMode = BlendMode.BLENDMODE_NORMAL;
    private StrokeBrush brush = new SolidColorBrush();

    public PaintConfig(int id) {
        this.id = id;
    }

    public StrokeBrush createBrush(Context context) {
        return brush;
    }

    public boolean isParticleBrush() {
        return false;
    }

    /** The default stroke colour, with widths taken from the path. */
    public void configure(StrokePaint strokePaint) {
        strokePaint.setColor(ToolConfig.DEFAULT_STROKE_COLOR);
        strokePaint.setStrokeBrush(brush);
        strokePaint.setWidth(Float.NaN);
    }

    public void dispose() {
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }
}
