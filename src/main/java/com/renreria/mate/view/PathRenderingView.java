/*
 * Paints a white page and filled stroke paths held in note units. A single matrix maps them to
 * pixels: a fit-and-orient transform, rebuilt whenever the note dimensions or the view size
 * change, followed by a zoom matrix supplied from outside. Selected strokes are drawn through an
 * extra selection matrix applied in note units, so they can be moved without changing their paths.
 * Other views reuse getPathTransformation and the selection matrix to draw in line with this one.
 * The listener hears of size changes and of each finished draw.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renreria.mate.edit.CompoundStroke;
import com.renreria.mate.util.OrientationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the note's page and its strokes' paths (note units), fitted into the view, turned by the
 * note's orientation and zoomed by the page transformation.
 */
public class PathRenderingView extends View {

    public interface NotificationsListener {
        void onSizeChanged();

        void onRenderingFinished();
    }

    private final Paint pagePaint = new Paint();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fits the page into the view and turns it for the orientation. It is reset to identity while
     * the view or the page has no size.
     */
    private final Matrix noteTransformation = new Matrix();
    private final Matrix zoomTransformation = new Matrix();
    private final Matrix selectionTransformation = new Matrix();
    /**
     * Read on every draw. setPaths keeps the caller's lists, not copies, and does not invalidate;
     * redrawPaths does.
     */
    private List<CompoundStroke> paths = new ArrayList<>();
    private List<CompoundStroke> selectedPaths = new ArrayList<>();
    private NotificationsListener notificationsListener;
    private int noteWidth;
    private int noteHeight;
    private int orientation;

    public PathRenderingView(Context context) {
        this(context, null);
    }

    public PathRenderingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.FILL);
    }

    public void setRenderingViewNotificationsListener(NotificationsListener listener) {
        notificationsListener = listener;
    }

    /** The note's size in note units, as stored, and its orientation. */
    public void setNoteDimensions(int width, int height, int orientation) {
        noteWidth = width;
        noteHeight = height;
        this.orientation = orientation;
        updateNoteTransformation();
    }

    /** The strokes to draw; the selected ones are drawn moved by the selection transformation. */
    public void setPaths(List<CompoundStroke> paths, List<CompoundStroke> selectedPaths) {
        this.paths = paths;
        this.selectedPaths = selectedPaths;
    }

    public void setZoomTransformation(Matrix matrix) {
        zoomTransformation.set(matrix);
        invalidate();
    }

    public void setSelectionTransformation(Matrix matrix) {
        selectionTransformation.set(matrix);
        invalidate();
    }

    /** How the selection is moved now, in note units. */
    public Matrix getSelectionTransformation() {
        // Returned as a copy, so callers can compose it without altering this view.
        return new Matrix(selectionTransformation);
    }

    /** Note units to view pixels. */
    public Matrix getPathTransformation() {
        // The note transform comes first and the zoom second, so the zoom acts on pixels of the
        // already fitted page.
        Matrix matrix = new Matrix(noteTransformation);
        matrix.postConcat(zoomTransformation);
        return matrix;
    }

    /** View pixels to note units. */
    public Matrix getInversePathTransformation() {
        Matrix inverse = new Matrix();
        // If the combined matrix cannot be inverted, invert leaves the matrix untouched and the
        // identity is returned.
        getPathTransformation().invert(inverse);
        return inverse;
    }

    /** The note's page as shown, in note units, from (0, 0). */
    public RectF getOriginalNoteBounds() {
        // In landscape the width and height are swapped, so the bounds describe the page as it
        // appears after turning.
        return OrientationUtils.isInLandscape(orientation)
                ? new RectF(0, 0, noteHeight, noteWidth) : new RectF(0, 0, noteWidth, noteHeight);
    }

    /** The note's page in view pixels, without zoom. */
    public RectF getNoteRect() {
        // Maps the stored, unturned size, so the result reflects the orientation's turn and the
        // fit, but not the zoom.
        RectF rect = new RectF(0, 0, noteWidth, noteHeight);
        noteTransformation.mapRect(rect);
        return rect;
    }

    public void redrawPaths() {
        invalidate();
    }

    public void releaseResources() {
        // Fresh empty lists mean a later draw touches none of the caller's strokes. Dropping the
        // listener stops further callbacks.
        paths = new ArrayList<>();
        selectedPaths = new ArrayList<>();
        notificationsListener = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so it is rebuilt before the listener is told.
        updateNoteTransformation();
        if (notificationsListener != null) {
            notificationsListener.onSizeChanged();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(getPathTransformation());
        // The page rectangle uses the stored size in note units; the transform turns and scales it
        // onto the screen.
        canvas.drawRect(0, 0, noteWidth, noteHeight, pagePaint);
        for (CompoundStroke path : paths) {
            strokePaint.setColor(path.getStroke().getColor());
            canvas.drawPath(path.getPath(), strokePaint);
        }
        // concat pre-multiplies, so the selection matrix acts in note units before the page and
        // zoom transforms are applied.
        canvas.concat(selectionTransformation);
        for (CompoundStroke path : selectedPaths) {
            strokePaint.setColor(path.getStroke().getColor());
            canvas.drawPath(path.getPath(), strokePaint);
        }
        canvas.restore();
        if (notificationsListener != null) {
            notificationsListener.onRenderingFinished();
        }
    }

    private void updateNoteTransformation() {
        RectF shown = getOriginalNoteBounds();
        // Zero sizes would make the scale meaningless or divide by zero, so the identity is kept
        // until layout gives real sizes.
        if (getWidth() == 0 || getHeight() == 0 || shown.isEmpty()) {
            noteTransformation.reset();
            return;
        }
        // Example: a 1000×800 view and a 500×700 page give a scale of min(2.0, 1.143) = 1.143. The
        // page is then drawn at about 571×800 and centred by shifting it (1000 − 571)/2 ≈ 214
        // pixels across and 0 down.
        float scale = Math.min(getWidth() / shown.width(), getHeight() / shown.height());
        OrientationUtils.getNoteTransformation(orientation, (int) shown.width(), (int) shown.height(), scale, noteTransformation);
        noteTransformation.postTranslate((getWidth() - shown.width() * scale) / 2, (getHeight() - shown.height() * scale) / 2);
    }
}
