/*
 * Feeds one pen stroke into SparkDataProcessor and checks that it lands in the layer in note
 * units. A device matrix scaling by 0.5 turns samples running from x 20 to x 180 along y 100 into
 * a stroke from (10, 50) to (90, 50).
 */
package com.renreria.mate.controller;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.smartpad.enums.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.FloatBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SparkDataProcessorTest {

    /** Pen samples become a stroke of the layer, in note units through the device's matrix. */
    @Test
    public void penSamplesBecomeAStrokeWhereThePenWent() {
        Note note = new Note(0, 0, 100, 100);
        Layer layer = new Layer(note);
        note.addLayer(layer);
        Matrix halve = new Matrix();
        halve.setScale(0.5f, 0.5f);
        SparkDataProcessor processor = new SparkDataProcessor();
        // The matrix maps device coordinates into note units; here it halves them.
        processor.setDeviceConfig(DeviceType.DISCOVERY, halve);
        processor.setLayer(layer);
        // A start, one point and an end make up one stroke; the third argument is the same for all
        // three samples.
        processor.onStrokeStart(20, 100, 1024);
        processor.onStrokePoint(100, 100, 1024);
        processor.onStrokeEnd(180, 100, 1024);

        assertEquals(1, layer.getStrokes().size());
        Stroke stroke = layer.getStrokes().get(0);
        FloatBuffer points = stroke.getPoints();
        // Index of the last point's x: size minus stride, since each point occupies stride floats.
        int last = stroke.getSize() - stroke.getStride();
        // A tolerance of 0.5 allows for rounding in the conversion.
        assertEquals(10f, points.get(0), 0.5f);
        assertEquals(50f, points.get(1), 0.5f);
        assertEquals(90f, points.get(last), 0.5f);
        assertEquals(50f, points.get(last + 1), 0.5f);
    }
}
