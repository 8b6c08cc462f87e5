/*
 * Image view that keeps its height equal to its measured width, clips its drawing to a rounded
 * square and fills the clipped area with a selection colour while activated. Whenever layout,
 * frame or size changes, recomputeImgMatrix rebuilds the image matrix so the drawable covers the
 * padded content area and is centred along the axis that overflows. The rotation passed in is
 * never applied by the public path; it only chooses between the translating branch and the
 * 180-degree source-rectangle mapping.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renreria.mate.R;

public class SquaredImageView extends ImageView {

    /**
     * Reused by every onDraw call instead of being allocated per frame.
     */
    private Path clipPath = new Path();
    private RectF clipRect = new RectF();

    /**
     * Passed unchanged to addRoundRect, so setRadius's value is used as pixels with no dp
     * conversion.
     */
    private float radius;

    private int drawColor;
    private Paint selectedPaint;


    public SquaredImageView(Context context) {
        super (context);
        init();
    }

    private void init() {
        final Context context = getContext();
        drawColor = context.getResources().getColor(R.color.item_selected);

        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(true);
        selectedPaint.setColor(drawColor);
        selectedPaint.setStyle(Paint.Style.FILL);
    }

    public SquaredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The direction is handed straight to setRotation, so it is read as degrees.
     */
    public void setLandscape(int direction){
        super.setRotation(direction);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        recomputeImgMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Runs before super.setFrame, so getWidth and getHeight still report the old frame;
        // onSizeChanged and onLayout recompute with the new size.
        recomputeImgMatrix();
        return super.setFrame(l, t, r, b);
    }

    public void recomputeImgMatrix() {
        recomputeImgMatrix(getRotation());
    }

    /**
     * Without a drawable nothing happens, which protects generateImageMatrix from dereferencing a
     * null drawable.
     */
    public void recomputeImgMatrix(float rotation) {
        if (getDrawable() != null) {
            final Matrix matrix = getImageMatrix();
            generateImageMatrix(rotation, matrix);
            setImageMatrix(matrix);
        }
    }

    /**
     * Builds a cover-style scale. Example: a 100x100 view and a 200x100 drawable give scale = 1
     * and dx = -50, shifting the image left by about half of its 100px overflow. For rotation 180,
     * setRectToRect replaces the whole matrix and maps the drawable's bottom vHeight/scale rows
     * onto the view. Rotations outside 0, 90, 180 and 270 keep the scale only.
     */
    private void generateImageMatrix(int vWidth, int vHeight, int dWidth, int dHeight, float rotation, Matrix matrix, boolean shouldRotate) {
        final float scale;
        float dx = 0, dy = 0;
        RectF src = null;

        // Compares aspect ratios by cross-multiplying, with no division; this is true when the
        // drawable is relatively wider than the view.
        if (dWidth * vHeight > vWidth * dHeight) {
            scale = (float) vHeight / (float) dHeight;
            dx = (vWidth - dWidth * scale) * 0.5f;
        } else {
            scale = (float) vWidth / (float) dWidth;
            dy = (vHeight - dHeight * scale) * 0.5f;
        }

        matrix.setScale(scale, scale);

        if(shouldRotate) {
            matrix.postRotate(rotation);
        }

        if (rotation == 0 || rotation == 270 || rotation == 90) {
            matrix.postTranslate((int)(0.5f + dx), (int)(0.5f + dy));
        } else if (rotation == 180) {
            src = new RectF(0f, dHeight - vHeight / scale, dWidth, dHeight);
        }

        if (src != null) {
            final RectF viewRect = new RectF(0f, 0f, vWidth, vHeight);
            matrix.setRectToRect(src, viewRect, Matrix.ScaleToFit.FILL);
        }
    }

    /**
     * Content size excludes padding. Passing shouldRotate=false means the rotation only selects a
     * branch. A drawable must be set.
     */
    public void generateImageMatrix(float rotation, Matrix matrix) {
        generateImageMatrix(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom(),
                getDrawable().getIntrinsicWidth(),
                getDrawable().getIntrinsicHeight(), rotation, matrix, false);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recomputeImgMatrix();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is forced to the measured width whatever the height spec allowed.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }


    public void setRadius(float dpRadius) {
        this.radius = dpRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip square's side is the width minus only the left padding, anchored at the view's
        // origin.
        int squareDim = getWidth() - getPaddingLeft();
        clipRect.set(0, 0, squareDim, squareDim);
        clipPath.reset();
        clipPath.addRoundRect(clipRect, radius, radius, Path.Direction.CW);
        // Clipping first means both the image and the selection fill stay inside the rounded
        // square.
        canvas.clipPath(clipPath, Region.Op.INTERSECT);

        super.onDraw(canvas);
        if (isActivated()) {
            // drawPaint covers the whole clip, painting the selection colour over the image.
            canvas.drawPaint(selectedPaint);
        }
    }
}
