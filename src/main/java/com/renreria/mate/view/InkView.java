package com.renreria.mate.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The editor's drawing area: the note's page, its strokes and the tool's drawing over them.
 */
public class InkView extends FrameLayout {

    private final TransformablePathRenderingView noteViewGroup;

    public InkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        noteViewGroup = new TransformablePathRenderingView(context);
        addView(noteViewGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TransformablePathRenderingView getNoteViewGroup() {
        return noteViewGroup;
    }

    public PathRenderingView getPathRenderingView() {
        return noteViewGroup.getPathRenderingView();
    }

    public SelectionView getSelectionView() {
        return noteViewGroup.getSelectionView();
    }

    /** The note's page in this view's pixels, without zoom. */
    public RectF getNoteViewRect() {
        return getPathRenderingView().getNoteRect();
    }
}
