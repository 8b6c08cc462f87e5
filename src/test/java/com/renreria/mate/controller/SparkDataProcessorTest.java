package com.renreria.mate.controller;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.util.StrokeRendererHelper;
import com.renreria.smartpad.enums.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class SparkDataProcessorTest {

    /** Pen samples become a stroke of the layer, drawn where the pen went, widest at full pressure. */
    @Test
    public void penSamplesBecomeAStrokeDrawnWhereThePenWent() {
        Note note = new Note(0, 0, 100, 100);
        Layer layer = new Layer(note);
        note.addLayer(layer);
        Matrix halve = new Matrix();
        halve.setScale(0.5f, 0.5f);
        SparkDataProcessor processor = new SparkDataProcessor();
        processor.setDeviceConfig(DeviceType.DISCOVERY, halve);
        processor.setLayer(layer);
        processor.onStrokeStart(20, 100, 1024);
        processor.onStrokePoint(100, 100, 1024);
        processor.onStrokeEnd(180, 100, 1024);
        assertEquals(1, layer.getStrokes().size());

        Bitmap bitmap = new StrokeRendererHelper(RuntimeEnvironment.getApplication()).setNoteDimensions(100, 100)
                .setTargetDimensions(400, 400).setRenderStrokes(layer.getStrokes()).setBackground(Color.WHITE)
                .getBitmap();
        // Note (10..90, 50), 2 dp wide, scaled by 4.
        assertEquals(Color.BLACK, bitmap.getPixel(200, 200));
        assertEquals(Color.BLACK, bitmap.getPixel(60, 202));
        assertEquals(Color.WHITE, bitmap.getPixel(200, 208));
        assertEquals(Color.WHITE, bitmap.getPixel(380, 200));
    }
}
