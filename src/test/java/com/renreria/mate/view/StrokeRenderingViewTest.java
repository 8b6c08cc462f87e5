package com.renreria.mate.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.renreria.mate.model.Stroke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.FloatBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class StrokeRenderingViewTest {

    /** The split screen's view draws the strokes it is given, at the widths their points carry. */
    @Test
    public void drawsStrokesInTheirPlacesAndWidths() {
        StrokeRenderingView view = new StrokeRenderingView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 592, 840);
        Stroke stroke = new Stroke(FloatBuffer.wrap(new float[]{100, 100, 10, 300, 100, 10}), 3, 0, 1);
        view.setStrokes(Arrays.asList(stroke));
        view.setVisibleStrokesRange(0, 1);

        Bitmap bitmap = Bitmap.createBitmap(592, 840, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        assertEquals(Color.BLACK, bitmap.getPixel(200, 100));
        assertEquals(Color.BLACK, bitmap.getPixel(200, 103));
        assertEquals(Color.WHITE, bitmap.getPixel(200, 108));
        assertEquals(Color.WHITE, bitmap.getPixel(400, 100));
        assertEquals(Color.WHITE, bitmap.getPixel(50, 400));
    }
}
