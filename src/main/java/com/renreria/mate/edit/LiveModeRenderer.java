/*
 * Draws live ink away from the caller's thread. Every surface or canvas change is posted on the
 * bus as an event, and the poster blocks until an ASYNC subscriber has handled it. The handlers
 * are synchronized, so only one at a time touches the shared state: the Surface, the frame bitmap
 * sized to it, the OffscreenCanvas holding finished strokes and the path in progress. Each drawing
 * handler ends in present, which composes that state onto the frame and posts it to the surface;
 * nothing is drawn until a surface exists and has a size.
 */
package com.renreria.mate.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.ink.path.PathChunk;
import com.renreria.mate.tools.ToolConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows live-mode ink on a TextureView: the strokes finished so far and the one being written.
 * Every change goes through the bus to one of the ASYNC handlers, and the caller waits for it.
 */
public class LiveModeRenderer implements TextureView.SurfaceTextureListener {

    private final EventBus bus;
    private final OffscreenCanvas strokes;
    private final BoundaryBuilder boundaryBuilder = ToolConfig.createBoundaryBuilder();
    private final Paint pathPaint = ToolConfig.getStrokePathPaint();
    /**
     * Kept as this object's own matrix; setTransformation copies values into it, so a later change
     * to the caller's matrix has no effect here.
     */
    private final Matrix transformation = new Matrix();
    private Surface surface;
    /**
     * Scratch bitmap the size of the surface, overwritten on every present; null means no size is
     * known and nothing can be drawn.
     */
    private Bitmap frame;
    private PathChunk currentPath;

    public LiveModeRenderer(Context context, EventBus bus) {
        this.bus = bus;
        strokes = new OffscreenCanvas(context);
        // Registered at once so the handlers are on the bus before the first event is posted.
        bus.register(this);
    }

    /** Maps note coordinates onto the view. */
    public void setTransformation(Matrix transformation) {
        this.transformation.set(transformation);
    }

    /** Drops what was drawn, as on a new page. */
    public void clear() {
        post(new CanvasEvent(CanvasEvent.Type.CLEAR));
    }

    public void dispose() {
        post(new CanvasEvent(CanvasEvent.Type.DISPOSE));
        // Unregisters only after post returns, that is after the DISPOSE handler has released the
        // surface and the bitmaps.
        bus.unregister(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        post(new SurfaceEvent(SurfaceEvent.Type.AVAILABLE, surfaceTexture, width, height));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        post(new SurfaceEvent(SurfaceEvent.Type.CHANGED, surfaceTexture, width, height));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        post(new SurfaceEvent(SurfaceEvent.Type.DESTROYED, surfaceTexture));
        // Returning true leaves the release of the SurfaceTexture to the TextureView; by then the
        // DESTROYED handler has already released the Surface made from it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    private void post(BlockingEvent event) {
        bus.post(event);
        try {
            event.block();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the caller then goes on without waiting for the
            // handler.
            Thread.currentThread().interrupt();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onEventAsync(SurfaceEvent event) {
        switch (event.type) {
            case AVAILABLE:
                surface = new Surface(event.surfaceTexture);
                // fall through: the drawing takes the surface's size
            case CHANGED:
                // Both cases start a fresh, empty stroke drawing at the new size, so a size change
                // drops the strokes drawn so far.
                strokes.init(event.width, event.height);
                frame = Bitmap.createBitmap(event.width, event.height, Bitmap.Config.ARGB_8888);
                break;
            case DESTROYED:
                releaseSurface();
                break;
        }
        event.release();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onEventAsync(CanvasEvent event) {
        switch (event.type) {
            case CLEAR:
                // With no frame there is no known size, so there is no drawing to re-create.
                if (frame != null) strokes.init(frame.getWidth(), frame.getHeight());
                currentPath = null;
                present();
                break;
            case DRAW_STROKES:
                present();
                break;
            case DISPOSE:
                releaseSurface();
                break;
        }
        event.release();
    }

    /** Finished strokes join the drawing; the path in progress is over. */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onAddStrokes(AddStrokesEvent event) {
        // Strokes that arrive before the surface has a size are not kept.
        if (frame != null) strokes.renderStrokeData(event.strokes, transformation);
        currentPath = null;
        present();
        event.release();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onUpdateStroke(UpdateStrokeEvent event) {
        currentPath = event.pathChunk;
        present();
        event.release();
    }

    /** Puts the white page, the strokes and the path in progress on the surface. */
    private void present() {
        if (surface == null || frame == null) return;
        // The frame is overwritten with white and the finished strokes each time, and the path in
        // progress is drawn onto that copy, so the offscreen drawing never holds it.
        strokes.getDrawingImage(frame, Color.WHITE);
        if (currentPath != null && currentPath.getSize() > 0) {
            // The path in progress gets a NaN width and a 0 to 1 interval, as the pen strokes are
            // built, and the same transformation as the finished strokes.
            boundaryBuilder.addPath(currentPath.getPoints(), currentPath.getSize(), currentPath.getStride(),
                    Float.NaN, 0, 1);
            Path path = boundaryBuilder.getBoundary(true).createPath();
            path.transform(transformation);
            new Canvas(frame).drawPath(path, pathPaint);
        }
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawBitmap(frame, 0, 0, null);
        surface.unlockCanvasAndPost(canvas);
    }

    private void releaseSurface() {
        strokes.dispose();
        // The null check lets DESTROYED and DISPOSE both call this, in either order.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        frame = null;
    }
}
