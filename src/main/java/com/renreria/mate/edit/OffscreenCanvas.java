package com.renreria.mate.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;

import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.tools.ToolConfig;

import java.util.List;

/**
 * Draws strokes into a bitmap of its own, away from the screen; getDrawingImage copies the
 * drawing onto a background colour into the caller's bitmap.
 */
public class OffscreenCanvas {

    private final BoundaryBuilder boundaryBuilder = ToolConfig.createBoundaryBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap drawing;
    private Canvas canvas;

    public OffscreenCanvas(Context context) {
        paint.setStyle(Paint.Style.FILL);
    }

    /** Starts an empty, transparent width x height drawing. */
    public void init(int width, int height) {
        dispose();
        drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(drawing);
    }

    /**
     * Draws each stroke, its points mapped through transformation, in its colour and at its
     * width (NaN: the widths its points carry). Null draws nothing.
     */
    public void renderStrokeData(List<Stroke> strokes, Matrix transformation) {
        if (strokes == null) return;
        // Drawn smaller than a pixel a unit (a library thumbnail), a stroke gets an outline that
        // keeps it about a pixel wide, so thin strokes don't vanish.
        float scale = transformation.mapRadius(1);
        paint.setStyle(scale < 1 ? Paint.Style.FILL_AND_STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(Math.max(0, 1 - scale));
        for (Stroke stroke : strokes) {
            boundaryBuilder.addPath(stroke.getPoints(), stroke.getSize(), stroke.getStride(), stroke.getWidth(),
                    stroke.getStartValue(), stroke.getEndValue());
            Path path = boundaryBuilder.getBoundary(true).createPath();
            path.transform(transformation);
            paint.setColor(stroke.getColor());
            canvas.drawPath(path, paint);
        }
    }

    /** Fills image with backgroundColor and draws the drawing over it. */
    public void getDrawingImage(Bitmap image, int backgroundColor) {
        Canvas target = new Canvas(image);
        target.drawColor(backgroundColor, PorterDuff.Mode.SRC);
        target.drawBitmap(drawing, 0, 0, null);
    }

    public void dispose() {
        if (drawing != null) {
            drawing.recycle();
            drawing = null;
            canvas = null;
        }
    }
}
