package com.renreria.mate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renreria.mate.tools.ToolConfig;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a note's stroke paths, turned by the note's orientation and fitted into the view; only the
 * paths of the visible range are drawn.
 */
public class ZoomPanImageView extends ImageView {

    private final Paint paint = ToolConfig.getStrokePathPaint();
    private List<Path> paths = new ArrayList<>();
    private final Range visiblePathsRange = new Range(0, 0);
    private int noteOrientation;
    private boolean useZoomAndPanTransformation = true;

    public ZoomPanImageView(Context context) {
        super(context);
    }

    public ZoomPanImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoteOrientation(int orientation) {
        noteOrientation = orientation;
    }

    public void setUseZoomAndPanTransformation(boolean use) {
        useZoomAndPanTransformation = use;
    }

    /** All paths become visible. */
    public void setPaths(List<Path> paths) {
        this.paths = paths;
        setVisiblePathsRange(0, paths.size());
        postInvalidate();
    }

    public List<Path> getPaths() {
        return paths;
    }

    public int getPathCount() {
        return paths.size();
    }

    public void setVisiblePathsRange(int lower, int upper) {
        visiblePathsRange.setLower(lower);
        visiblePathsRange.setUpper(upper);
    }

    public Range getVisiblePathsRange() {
        return visiblePathsRange;
    }

    public void redrawPaths() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paths.isEmpty() || getWidth() == 0 || getHeight() == 0) return;
        Matrix matrix = new Matrix();
        matrix.setRotate(OrientationUtils.getDegrees(noteOrientation));
        RectF bounds = new RectF();
        RectF pathBounds = new RectF();
        for (Path path : paths) {
            path.computeBounds(pathBounds, true);
            bounds.union(pathBounds);
        }
        matrix.mapRect(bounds);
        float scale = Math.min(getWidth() / Math.max(bounds.width(), 1f), getHeight() / Math.max(bounds.height(), 1f));
        matrix.postTranslate(-bounds.left, -bounds.top);
        matrix.postScale(scale, scale);
        canvas.save();
        canvas.concat(matrix);
        int upper = Math.min(visiblePathsRange.getUpper(), paths.size());
        for (int i = visiblePathsRange.getLower(); i < upper; i++) {
            canvas.drawPath(paths.get(i), paint);
        }
        canvas.restore();
    }
}
