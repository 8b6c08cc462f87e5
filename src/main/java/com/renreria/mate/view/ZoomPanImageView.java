/*
 * Draws, over the image the ImageView shows, a white page scaled to fit and centred, then the
 * stroke paths in the visible range, turned by the orientation matrix from OrientationUtils.
 * Callers set the orientation and size first; until both sides of the size are nonzero, no page is
 * drawn. Changing the paths posts a redraw, while changing only the range waits for redrawPaths.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renreria.mate.tools.ToolConfig;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a note's page with its stroke paths, turned by the note's orientation and fitted into the
 * view, as the preview shows it; only the paths of the visible range are drawn.
 */
public class ZoomPanImageView extends ImageView {

    private final Paint paint = ToolConfig.getStrokePathPaint();
    private final Paint pagePaint = new Paint();
    private List<Path> paths = new ArrayList<>();
    /**
     * Read by onDraw as lower inclusive and upper exclusive; it starts empty.
     */
    private final Range visiblePathsRange = new Range(0, 0);
    private int noteOrientation;
    private int noteWidth;
    private int noteHeight;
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

    /** The note's size as it is shown, turned by its orientation. */
    public void setNoteSize(int width, int height) {
        noteWidth = width;
        noteHeight = height;
    }

    public void setUseZoomAndPanTransformation(boolean use) {
        useZoomAndPanTransformation = use;
    }

    /** All paths become visible. */
    public void setPaths(List<Path> paths) {
        this.paths = paths;
        setVisiblePathsRange(0, paths.size());
        // postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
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
        if (noteWidth == 0 || noteHeight == 0) return;
        // The smaller ratio keeps the whole page inside the view: for a 1000x800 view and a
        // 500x500 note, scale is min(2, 1.6) = 1.6, the page is 800x800, and the translate below
        // moves it 100 right and 0 down.
        float scale = Math.min((float) getWidth() / noteWidth, (float) getHeight() / noteHeight);
        canvas.save();
        // The page is centred in the view.
        canvas.translate((getWidth() - noteWidth * scale) / 2, (getHeight() - noteHeight * scale) / 2);
        pagePaint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, noteWidth * scale, noteHeight * scale, pagePaint);
        Matrix matrix = new Matrix();
        OrientationUtils.getNoteTransformation(noteOrientation, noteWidth, noteHeight, scale, matrix);
        canvas.concat(matrix);
        // An upper bound past the list's end is cut to its size, so a range set for a longer list
        // draws only the paths that exist.
        int upper = Math.min(visiblePathsRange.getUpper(), paths.size());
        for (int i = visiblePathsRange.getLower(); i < upper; i++) {
            canvas.drawPath(paths.get(i), paint);
        }
        // Undoes the translate and the matrix, so later drawing on this canvas is unaffected.
        canvas.restore();
    }
}
