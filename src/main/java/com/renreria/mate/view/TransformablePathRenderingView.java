/*
 * Stacks a page view and a selection view, each filling this frame, and applies each zoom or pan
 * matrix from the gesture listener to the page. The selection view is linked to the page view at
 * construction, before either is added.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.FrameLayout;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.gesture.ZoomAndPanGestureListener;

/**
 * The note's page and the selection over it, zoomed and panned together.
 */
public class TransformablePathRenderingView extends FrameLayout implements ZoomAndPanGestureListener.Transformable {

    private final PathRenderingView pathRenderingView;
    private final SelectionView selectionView;

    public TransformablePathRenderingView(Context context) {
        super(context);
        pathRenderingView = new PathRenderingView(context);
        selectionView = new SelectionView(context);
        selectionView.setPathRenderingView(pathRenderingView);
        addView(pathRenderingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added second, so it is drawn above the page.
        addView(selectionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setNoteInfo(Note note) {
        pathRenderingView.setNoteDimensions(note.getWidthDP(), note.getHeightDP(), note.getOrientation());
    }

    @Override
    public void setTransformation(Matrix matrix) {
        // Only the page view gets the matrix; the selection view is invalidated so it redraws over
        // the moved page.
        pathRenderingView.setZoomTransformation(matrix);
        selectionView.invalidate();
    }

    PathRenderingView getPathRenderingView() {
        return pathRenderingView;
    }

    SelectionView getSelectionView() {
        return selectionView;
    }
}
