/*
 * Renders a note's strokes. setStrokes turns each Stroke's point buffer into an outline through
 * BoundaryBuilder, transforms it with densityTransformation into view coordinates and caches the
 * resulting Paths. setup runs on size change and in setNoteOrientation, and rebuilds that
 * transform from a 592x840 reference page scaled to fit, rotated by the note orientation and
 * shifted back into view. onDraw fills and clips to the transformed area, draws the paths in the
 * visible range, then the added paths and the current path. Paths are transformed only inside
 * setStrokes, so size and orientation must be settled before it runs for the paths to match.
 */
package com.renreria.mate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;

import com.renreria.ink.boundary.Boundary;
import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.mate.R;
import com.renreria.mate.controller.ToolConfig;
import com.renreria.mate.model.Stroke;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.Range;

import java.util.LinkedList;
import java.util.List;

public class StrokeRenderingView extends View {
    private static final boolean DEBUG = false;
    private static final String TAG = "StrokeRenderingView";


    private Paint strokePaint;
    private Paint currentPathPaint;

    /**
     * Parallel to strokes: index i holds the outline built from strokes[i].
     */
    private List<Path> strokePaths;
    /**
     * Created lazily by addStrokePath and never cleared in this class.
     */
    private List<Path> newPaths;
    private Path currentPath;
    private List<Stroke> strokes;

    private BoundaryBuilder boundaryBuilder;
    private Matrix densityTransformation;
    private RectF viewRect = new RectF();
    private RectF tmp = new RectF();

    /**
     * Holds a Surface.ROTATION_* constant.
     */
    private int noteOrientation;
    private float originalStrokeScale;
    private Paint noteBackgroundPaint;

    /**
     * Stays at -1..-1 until setStrokes runs; onDraw skips stroke drawing while either bound is -1.
     */
    private Range visibleStrokesRange;

    private Picture drawingCache;

    public StrokeRenderingView(Context context) {
        super(context);
        init();
    }

    public StrokeRenderingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StrokeRenderingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StrokeRenderingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        strokePaths = new LinkedList<>();
        visibleStrokesRange = new Range(-1, -1);

        strokePaint = ToolConfig.getStrokePathPaint();

        currentPathPaint = new Paint();
        currentPathPaint.setColor(Color.RED);
        currentPathPaint.setAntiAlias(true);
        currentPathPaint.setStyle(Paint.Style.STROKE);
        currentPathPaint.setStrokeWidth(2.0F);

        boundaryBuilder = new BoundaryBuilder();
        densityTransformation = new Matrix();

        // This density scale is only provisional, because setup's setScale resets the matrix on
        // the first size change.
        float density = getResources().getDisplayMetrics().density;
        densityTransformation.setScale(density, density, 0, 0);

        noteOrientation = 0;

        noteBackgroundPaint = new Paint();
        noteBackgroundPaint.setColor(getResources().getColor(R.color.default_note_background));
    }

    public void setNoteOrientation(int orientation) {
        this.noteOrientation = orientation;

        // Before layout both sizes are 0, which makes the scale 0 until onSizeChanged calls setup
        // again.
        setup(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        setup(w, h);
    }

    /**
     * Example: a portrait 296x840 view gives scaleX = 296/592 = 0.5 and scaleY = 840/840 = 1, so
     * the scale is 0.5. In landscape the reference sides swap, so width is compared with 840.
     */
    private void setup(int width, int height) {
        boolean isLandscape = noteOrientation == Surface.ROTATION_90 || noteOrientation == Surface.ROTATION_270;
        final float originalNoteWidth = 592;
        final float originalNoteHeight = 840;
        float scaleX = (float) width / (isLandscape ? originalNoteHeight : originalNoteWidth);
        float scaleY = (float) (height) / (isLandscape ? originalNoteWidth : originalNoteHeight);
        originalStrokeScale = Math.min(scaleX, scaleY);
        densityTransformation.setScale(originalStrokeScale, originalStrokeScale, 0, 0);
        viewRect.set(0, 0, width, height);

        float postTranslateX = 0;
        float postTranslateY = 0;
        float viewRectWidth = viewRect.width();
        float viewRectHeight = viewRect.height();
        float degrees = OrientationUtils.getDegrees(noteOrientation);
        // Rotating about the origin leaves the page partly at negative coordinates. The
        // per-orientation translation by the full view width, height or both brings it back;
        // ROTATION_0 needs no shift.
        densityTransformation.postRotate(degrees, 0, 0);
        switch (noteOrientation) {
            case Surface.ROTATION_90:
                postTranslateX = viewRectWidth;
                break;
            case Surface.ROTATION_180:
                postTranslateX = viewRectWidth;
                postTranslateY = viewRectHeight;
                break;
            case Surface.ROTATION_270:
                postTranslateY = viewRectHeight;
                break;
        }

        densityTransformation.postTranslate(postTranslateX, postTranslateY);
    }

    public List<Stroke> getStrokes() {
        return strokes;
    }

    public List<Path> getVisiblePaths(){
        // A view backed by strokePaths, bounded by the range that setVisibleStrokesRange clamped.
        return strokePaths.subList(visibleStrokesRange.getLower(),visibleStrokesRange.getUpper());
    }

    public List<Path> getInvisiblePaths(){
        return strokePaths.subList(visibleStrokesRange.getUpper(),strokePaths.size());
    }

    public void setCurrentPath(Path path) {
        this.currentPath = path;
    }

    public void setStrokes(List<Stroke> strokes) {
        this.strokes = strokes;

        // A fresh list replaces the old one, so subLists returned earlier still refer to the
        // previous paths.
        strokePaths = new LinkedList<>();
        for (Stroke stroke : strokes) {
            // Every stroke uses the shared paint's width, and the buffer's limit as its point
            // count.
            boundaryBuilder.addPath(stroke.getPoints(),
                    stroke.getPoints().limit(), stroke.getStride(),
                    strokePaint.getStrokeWidth(),
                    stroke.getStartValue(), stroke.getEndValue());
            Boundary scratchBoundary = boundaryBuilder.getBoundary();
            Path scratchPath = new Path();
            // The boundary's path is transformed into scratchPath, leaving the boundary's own path
            // untouched.
            scratchBoundary.createPath().transform(densityTransformation, scratchPath);
            strokePaths.add(scratchPath);
        }

        // All strokes start out visible after loading.
        setVisibleStrokesRange(0, strokePaths.size());

        invalidate();
    }

    public int getStrokeAmount(){
        return this.strokes.size();
    }

    /**
     * Clamps both ends to the path count. Example: (-3, 50) with 10 paths becomes 0..10.
     */
    public void setVisibleStrokesRange(int begin, int end) {
        visibleStrokesRange.setLower(Math.max(0, begin));
        visibleStrokesRange.setUpper(Math.min(strokePaths.size(), end));
        drawingCache = null;
    }

    public List<Stroke> getVisibleStrokes(){
        return strokes.subList(visibleStrokesRange.getLower(),visibleStrokesRange.getUpper());
    }

    public List<Stroke> getInvisibleStrokes(){
        // Uses the path count as the end, which equals the stroke count since setStrokes builds
        // one path per stroke.
        return strokes.subList(visibleStrokesRange.getUpper(),strokePaths.size());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Maps the view rectangle through the stroke transform; the result is filled with the
        // background and becomes the clip, so nothing is drawn outside it.
        densityTransformation.mapRect(tmp, viewRect);
        canvas.drawRect(tmp, noteBackgroundPaint);
        canvas.clipRect(tmp);

        int lower = visibleStrokesRange.getLower();
        int upper = visibleStrokesRange.getUpper();
        if (lower != -1 && upper != -1) {
            for (int i = lower; i < upper; ++i) {
                Path path = strokePaths.get(i);
                canvas.drawPath(path, strokePaint);
            }
        }

        if (newPaths !=null){
            for (Path path : newPaths) {
                // Added paths and the current path are drawn untransformed, as 2px red outlines.
                canvas.drawPath(path, currentPathPaint);
            }
        }

        if (currentPath != null) {
            canvas.drawPath(currentPath,currentPathPaint);
        }
    }

    /**
     * Does not invalidate, so the caller must trigger a redraw.
     */
    public void addStrokePath(Path path) {
        if (newPaths == null)
            newPaths = new LinkedList<>();

        newPaths.add(path);
    }
}
