/*
 * Describes a particle brush whose settings are stored through setters and turned into a
 * ParticleBrush by createBrush, with textures decoded from drawable resources. createBrush reads
 * the settings once, so they must be set first; shapeId must be set and fillId must name a
 * decodable image. configure and dispose act on the brush that the latest createBrush call built,
 * so they need that call to have run.
 */
package com.renreria.mate.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.ParticleBrush;
import com.renreria.ink.rasterization.RotationMode;
import com.renreria.ink.rasterization.StrokeBrush;
import com.renreria.ink.rasterization.StrokePaint;

public class RasterPaintConfig extends PaintConfig {
    private BlendMode blendMode;
    private RotationMode rotationMode;
    private float scattering;
    private float spacing;
    private int fillId;
    private int[] shapeId;
    private ParticleBrush particleBrush;
    private boolean randomizeFill;
    private int brushId;
    Bitmap[] fillTextures;
    Bitmap[] shapeTextures;

    public RasterPaintConfig(int id) {
        super(id);
        // brushId keeps the constructor id so that ToolConfig.setRasterPaintConfig can choose
        // settings by it.
        brushId = id;
    }

    @Override
    public StrokeBrush createBrush(Context context) {
        // Each call builds a new brush and replaces the reference that configure and dispose use.
        particleBrush = new ParticleBrush();

        particleBrush.setRandomizeFill(randomizeFill);
        particleBrush.setRotationMode(rotationMode);
        particleBrush.setScattering(scattering);
        particleBrush.setSpacing(spacing);
        particleBrush.setBlendingMode(blendMode);

        // The textures are kept in fields because allocateTextures reads them right after.
        fillTextures = getFillTextures(context);
        shapeTextures = getShapeTexture(context);

        allocateTextures();
        return particleBrush;
    }

    public Bitmap[] getFillTextures(Context context) {
        return new Bitmap[]{loadTextureBitmap(context, fillId)};
    }

    public Bitmap[] getShapeTexture(Context context) {
        // One bitmap per resource id, in the same order as shapeId; an empty id array gives an
        // empty result.
        Bitmap[] shapeTextures = new Bitmap[shapeId.length];

        for (int i = 0; i < shapeId.length; i++)
            shapeTextures[i] = loadTextureBitmap(context, shapeId[i]);

        return shapeTextures;
    }

    private static Bitmap loadTextureBitmap(Context context, int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of 1 and inScaled false decode the image at full size without density
        // scaling, so the brush gets the texture's own pixel dimensions.
        opts.inSampleSize = 1;
        opts.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, opts);
    }

    @Override
    public boolean isParticleBrush() {
        return true;
    }

    @Override
    public void configure(StrokePaint strokePaint) {
        strokePaint.setAlpha(Float.NaN);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStrokeBrush(particleBrush);
        strokePaint.setWidth(Float.NaN);
    }

    @Override
    public void dispose() {
        particleBrush.dispose();
    }

    private void allocateTextures() {
        // The fill size comes from the first fill texture; getFillTextures always returns a
        // single-element array.
        particleBrush.allocateTextures(shapeTextures, fillTextures, fillTextures[0].getWidth(), fillTextures[0].getHeight());
    }

    public void setRandomizeFill(boolean randomizeFill) {
        this.randomizeFill = randomizeFill;
    }

    public boolean isRandomizeFill() {
        return randomizeFill;
    }

    public int getBrushId() {
        return brushId;
    }

    public RotationMode getRotationMode() {
        return rotationMode;
    }

    public void setRotationMode(RotationMode rotationMode) {
        this.rotationMode = rotationMode;
    }

    public void setScattering(float scattering) {
        this.scattering = scattering;
    }

    public float getScattering() {
        return scattering;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    public float getSpacing() {
        return spacing;
    }

    @Override
    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    @Override
    public BlendMode getBlendMode() {
        return blendMode;
    }

    public void setFillTextureId(int id) {
        fillId = id;
    }

    public int getFillTextureId() {
        return fillId;
    }

    public void setShapeTexturesId(int[] id) {
        shapeId = id;
    }

    public int[] getShapeTexturesId() {
        return shapeId;
    }


}
