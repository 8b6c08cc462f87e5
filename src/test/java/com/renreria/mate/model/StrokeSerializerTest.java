package com.renreria.mate.model;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.util.StrokeRendererHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class StrokeSerializerTest {

    /** An older note's vectors file, read into a layer of the store, draws its strokes. */
    @Test
    public void vectorsFileStrokesRenderFromTheStore() throws Exception {
        File file = File.createTempFile("note", ".will");
        Uri uri = Uri.fromFile(file);
        Stroke stroke = new Stroke(FloatBuffer.wrap(new float[]{50, 10, 6, 50, 90, 6}), 3, 0, 1);
        StrokeSerializer serializer = new StrokeSerializer();
        serializer.serialize(uri, Arrays.asList(stroke));

        Note note = new Note(0, 0, 100, 100);
        Layer layer = new Layer(note);
        layer.addStrokes(serializer.deserialize(uri, layer));
        Bitmap bitmap = new StrokeRendererHelper(RuntimeEnvironment.getApplication()).setNoteDimensions(100, 100)
                .setRenderStrokes(layer.getStrokes()).setBackground(Color.WHITE).getBitmap();

        assertEquals(Color.BLACK, bitmap.getPixel(50, 50));
        assertEquals(Color.BLACK, bitmap.getPixel(52, 20));
        assertEquals(Color.WHITE, bitmap.getPixel(55, 50));
        assertEquals(Color.WHITE, bitmap.getPixel(50, 96));
    }
}
