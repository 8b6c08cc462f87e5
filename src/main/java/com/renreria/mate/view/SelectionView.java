/*
 * Paints the live feedback of the writing and lasso tools on top of a PathRenderingView. It
 * borrows that view's page-and-zoom matrix, so its paths, given in note units, land exactly over
 * the strokes. The in-progress stroke and the contour are set independently. A filled contour is a
 * finished selection; it is both drawn and hit-tested through the selection matrix, so it follows
 * the selected strokes as they are dragged. setPathRenderingView must come first: drawing does
 * nothing without it, and hit-testing a finished selection uses it.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws over the page what the tool is doing: the stroke being written and the lasso, and tells
 * whether a point lies inside the selection.
 */
public class SelectionView extends View {

    private final Paint inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lassoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PathRenderingView pathRenderingView;
    private PathRenderingView.NotificationsListener notificationsListener;
    /**
     * Null when nothing is being written. inkPaint keeps Paint's default fill style, so the path
     * is drawn filled.
     */
    private Path currentPath;
    private int currentColor;
    private Path selectionContour;
    /**
     * True once the lasso is closed into a selection. An open lasso is neither moved nor
     * hit-tested.
     */
    private boolean contourFilled;

    public SelectionView(Context context) {
        this(context, null);
    }

    public SelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lassoPaint.setStyle(Paint.Style.STROKE);
        lassoPaint.setColor(Color.BLUE);
        lassoPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        lassoPaint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
    }

    void setPathRenderingView(PathRenderingView pathRenderingView) {
        this.pathRenderingView = pathRenderingView;
    }

    public void setRenderingViewNotificationsListener(PathRenderingView.NotificationsListener listener) {
        notificationsListener = listener;
    }

    /** The stroke being written (note units), or null. */
    public void setCurrentPath(Path path, int color) {
        currentPath = path;
        currentColor = color;
        invalidate();
    }

    /** The lasso or selection contour (note units), or null; filled marks a finished selection. */
    public void setSelectionContour(Path contour, boolean filled) {
        selectionContour = contour;
        contourFilled = filled;
        invalidate();
    }

    /** Whether the view point (pixels) lies inside the selection as it is moved now. */
    public boolean isPointInsideSelectionContour(int x, int y) {
        if (selectionContour == null || !contourFilled) {
            return false;
        }
        // Composes the view-from-note matrix as page transform times selection (preConcat puts the
        // selection first), then inverts it to carry the touch point back into the contour's own
        // unmoved note units. getPathTransformation returns a new matrix, so preConcat changes
        // nothing in the other view.
        Matrix toNote = new Matrix();
        Matrix toView = pathRenderingView.getPathTransformation();
        toView.preConcat(pathRenderingView.getSelectionTransformation());
        toView.invert(toNote);
        float[] point = {x, y};
        toNote.mapPoints(point);
        // The quick bounds test rejects most misses before a region is built.
        RectF bounds = new RectF();
        selectionContour.computeBounds(bounds, true);
        if (!bounds.contains(point[0], point[1])) {
            return false;
        }
        // Region works in whole units, so the contour is rasterised at note-unit resolution inside
        // its bounds rounded outward, and the point is floored. For example, a point mapped to
        // (10.7, 3.2) is tested as (10, 3).
        Rect clip = new Rect();
        bounds.roundOut(clip);
        Region region = new Region();
        region.setPath(selectionContour, new Region(clip));
        return region.contains((int) Math.floor(point[0]), (int) Math.floor(point[1]));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pathRenderingView == null) {
            return;
        }
        canvas.save();
        canvas.concat(pathRenderingView.getPathTransformation());
        if (currentPath != null) {
            inkPaint.setColor(currentColor);
            canvas.drawPath(currentPath, inkPaint);
        }
        if (selectionContour != null) {
            // Only a finished selection moves with the selection matrix; a lasso still being
            // traced stays where it was drawn.
            if (contourFilled) {
                canvas.concat(pathRenderingView.getSelectionTransformation());
            }
            canvas.drawPath(selectionContour, lassoPaint);
        }
        canvas.restore();
        // Uses the rendering listener type, so a caller can also learn when this overlay has
        // drawn.
        if (notificationsListener != null) {
            notificationsListener.onRenderingFinished();
        }
    }
}
