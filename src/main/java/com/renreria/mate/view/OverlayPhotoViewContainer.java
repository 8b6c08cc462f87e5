/*
 * Wraps a zoomable PhotoView and paints tappable rectangles above it, mapped through the image's
 * current matrix on every draw so they stay aligned as the image is zoomed or panned. setOverlays
 * replaces the list and clears the selection. dispatchDraw draws the image first and then each
 * rectangle, converted from image to view coordinates by toViewRect. A finger lift, seen in
 * onInterceptTouchEvent or onTouchEvent, is hit-tested against the same mapped rectangles,
 * triggers a redraw and is reported to the listener.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

/**
 * A page image with rectangles laid over it (in the image's coordinates). Tapping a rectangle
 * selects it; tapping elsewhere clears the selection.
 */
public class OverlayPhotoViewContainer extends FrameLayout {

    public interface OnOverlaySelectedListener {
        void onOverlaySelected(Overlay overlay);

        void onNothingSelected();
    }

    /**
     * Pairs a rectangle in image coordinates with a caller-supplied tag. The rectangle is kept by
     * reference, so changes made to it appear on the next redraw.
     */
    public static class Overlay {
        private final RectF rect;
        private final Object tag;

        public Overlay(RectF rect, Object tag) {
            this.rect = rect;
            this.tag = tag;
        }

        public RectF getRect() {
            return rect;
        }

        public Object getTag() {
            return tag;
        }
    }

    private final PhotoView photoView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Overlay> overlays = new ArrayList<>();
    private Overlay selected;
    private OnOverlaySelectedListener listener;

    public OverlayPhotoViewContainer(Context context) {
        super(context);
        photoView = new PhotoView(context);
        addView(photoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    public PhotoView getPhotoView() {
        return photoView;
    }

    public void setOnOverlaySelectedListener(OnOverlaySelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given list's elements, so later changes to the caller's list have no effect. The
     * old selection is dropped because it may not be among the new overlays.
     */
    public void setOverlays(List<Overlay> overlays) {
        this.overlays.clear();
        this.overlays.addAll(overlays);
        selected = null;
        invalidate();
    }

    public void clearOverlays() {
        setOverlays(new ArrayList<>());
    }

    public void clearSelectedOverlay() {
        selected = null;
        invalidate();
    }

    /**
     * Maps an image-space rectangle to view pixels. The PhotoView's image matrix holds its zoom
     * and pan, and the post-scale about the view's centre adds any scale set on the view itself.
     * Copies are made, so neither the argument nor the PhotoView's matrix is changed.
     */
    private RectF toViewRect(RectF rect) {
        RectF mapped = new RectF(rect);
        Matrix matrix = new Matrix(photoView.getImageMatrix());
        matrix.postScale(photoView.getScaleX(), photoView.getScaleY(), photoView.getWidth() / 2f, photoView.getHeight() / 2f);
        matrix.mapRect(mapped);
        return mapped;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Each overlay gets a translucent fill, stronger for the selected one, and then a solid
        // outline. The shared paint is switched between fill and stroke for every overlay.
        for (Overlay overlay : overlays) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(overlay == selected ? 0x6600A0E0 : 0x3300A0E0);
            RectF rect = toViewRect(overlay.rect);
            canvas.drawRect(rect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(0, 120, 200));
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taps reach the PhotoView child first. Peeking at the lift here lets selection happen
        // while still returning false, so the PhotoView keeps receiving the gesture for zoom and
        // pan.
        if (!overlays.isEmpty() && ev.getAction() == MotionEvent.ACTION_UP) onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no overlays the container behaves like a plain FrameLayout.
        if (overlays.isEmpty()) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            selected = null;
            // Every overlay is tested and the last one containing the point wins, so where
            // rectangles overlap, the one later in the list is selected.
            for (Overlay overlay : overlays) {
                if (toViewRect(overlay.rect).contains(event.getX(), event.getY())) selected = overlay;
            }
            invalidate();
            if (listener != null) {
                if (selected != null) listener.onOverlaySelected(selected);
                else listener.onNothingSelected();
            }
        }
        // Consuming every event while overlays exist keeps the container as the touch target, so
        // the lift arrives here.
        return true;
    }
}
