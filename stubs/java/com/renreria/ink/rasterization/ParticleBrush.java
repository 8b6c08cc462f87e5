// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.rasterization;

import android.graphics.Bitmap;

/** A brush that stamps textured shapes along the stroke; it keeps its settings and textures. */
public class ParticleBrush extends StrokeBrush {

    private boolean randomizeFill;
    private RotationMode rotationMode;
    private float scattering;
    private float spacing;
    private BlendMode blendingMode = BlendMode.BLENDMODE_NORMAL;
    private Bitmap[] shapes;
    private Bitmap[] fills;

    public ParticleBrush() {
    }

    public void setRandomizeFill(boolean randomizeFill) {
        this.randomizeFill = randomizeFill;
    }

    public void setRotationMode(RotationMode rotationMode) {
        this.rotationMode = rotationMode;
    }

    public void setScattering(float scattering) {
        this.scattering = scattering;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    public void setBlendingMode(BlendMode blendingMode) {
        this.blendingMode = blendingMode;
    }

    /** Keeps the textures; width and height are the fill texture's size. */
    public void allocateTextures(Bitmap[] shapes, Bitmap[] fills, int width, int height) {
        this.shapes = shapes;
        this.fills = fills;
    }

    public void dispose() {
        shapes = null;
        fills = null;
    }
}
