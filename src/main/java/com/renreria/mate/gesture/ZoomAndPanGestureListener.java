/*
 * Keeps one Matrix for the view. Scale callbacks post-scale it around the focus point and pan
 * callbacks post-translate it by the handler's deltas. apply then clamps the translation, pushes
 * the matrix to the Transformable and sends each listener its own copy. Pinch and pan may overlap,
 * so a counter of running gestures gives listeners one start when the first gesture begins and one
 * end when the last one ends. Replacing the Transformable resets the matrix and reports an end.
 * Every notification carries a new Matrix, so listeners cannot change the shared one.
 */
package com.renreria.mate.gesture;

import android.graphics.Matrix;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Zooms and pans a transformable view with pinch and two-pointer drags, and tells the
 * transformation listeners the view's matrix.
 */
public class ZoomAndPanGestureListener implements GestureListeners.ScaleGestureListener, GestureListeners.PanGestureListener {

    /**
     * The bounds apply to the matrix's MSCALE_X: 1 is the unzoomed view and 5 is five times
     * larger.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    /** A view that draws through a matrix. */
    public interface Transformable {
        void setTransformation(Matrix matrix);

        int getWidth();

        int getHeight();
    }

    public interface TransformationListener {
        void onTransformationStart(Matrix matrix);

        void onTransformation(Matrix matrix);

        void onTransformationEnd(Matrix matrix);
    }

    private final List<TransformationListener> listeners = new ArrayList<>();
    private final Matrix matrix = new Matrix();
    private final float density;
    private Transformable transformable;
    /**
     * The number of scale and pan gestures running at once, raised in begin and lowered in end.
     */
    private int activeGestures;

    public ZoomAndPanGestureListener(Transformable transformable, float density) {
        this.transformable = transformable;
        this.density = density;
    }

    /** A new view (or new size) starts untransformed. */
    public void setTransformable(Transformable transformable) {
        this.transformable = transformable;
        matrix.reset();
        transformable.setTransformation(matrix);
        for (TransformationListener listener : listeners) {
            listener.onTransformationEnd(new Matrix(matrix));
        }
    }

    public void addTransformationListener(TransformationListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean onGestureDetectionTriggered(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onScaleStart(ScaleGestureHandler handler) {
        begin();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureHandler handler) {
        float[] values = new float[9];
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        // The factor is clamped so that the resulting scale stays within [1, 5]. At scale 4, a
        // factor of 1.5 is cut to 5/4 = 1.25; at scale 1, a factor of 0.8 is raised to 1. Only
        // MSCALE_X is read, because postScale here always scales both axes alike.
        float factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, handler.getScaleFactor()));
        matrix.postScale(factor, factor, handler.getFocusX(), handler.getFocusY());
        apply();
        return true;
    }

    @Override
    public boolean onScaleEnd(ScaleGestureHandler handler) {
        end();
        return true;
    }

    @Override
    public boolean onPanStart(PanGestureHandler handler) {
        begin();
        return true;
    }

    @Override
    public boolean onPan(PanGestureHandler handler) {
        matrix.postTranslate(handler.getDeltaX(), handler.getDeltaY());
        apply();
        return true;
    }

    @Override
    public boolean onPanEnd(PanGestureHandler handler) {
        end();
        return true;
    }

    private void begin() {
        // The post-increment compares the count from before the call, so only the first of
        // overlapping gestures notifies.
        if (activeGestures++ == 0) {
            for (TransformationListener listener : listeners) {
                listener.onTransformationStart(new Matrix(matrix));
            }
        }
    }

    /** The page is kept in view: at scale 1 it stays in place, zoomed in it may not leave an edge open. */
    private void apply() {
        float[] values = new float[9];
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        float width = transformable.getWidth();
        float height = transformable.getHeight();
        // minX is the farthest left the scaled page may shift. For width 1000 at scale 2, minX is
        // −1000, so the translation stays within [−1000, 0] and the page's right edge (2000 −
        // 1000) meets the view's edge. At scale 1 both bounds are 0, so panning has no effect.
        float minX = width - width * scale;
        float minY = height - height * scale;
        values[Matrix.MTRANS_X] = Math.max(minX, Math.min(0, values[Matrix.MTRANS_X]));
        values[Matrix.MTRANS_Y] = Math.max(minY, Math.min(0, values[Matrix.MTRANS_Y]));
        matrix.setValues(values);
        transformable.setTransformation(matrix);
        for (TransformationListener listener : listeners) {
            listener.onTransformation(new Matrix(matrix));
        }
    }

    private void end() {
        // The pre-decrement means listeners hear the end only when the last running gesture
        // finishes.
        if (--activeGestures == 0) {
            for (TransformationListener listener : listeners) {
                listener.onTransformationEnd(new Matrix(matrix));
            }
        }
    }
}
