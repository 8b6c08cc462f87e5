/*
 * Renders a one-stroke note to bitmaps through StrokeRendererHelper and RasterCacheUtils, then
 * probes single pixels for ink or background. Native graphics mode makes Robolectric draw real
 * pixels. The plain Application keeps the app's own application class out of these tests.
 * noteWithStroke builds the same note for every test; only its orientation changes.
 */
package com.renreria.mate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Surface;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.StrokeBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class StrokeRendererHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A 100 x 100 dp note holding one black stroke from (10, 50) to (90, 50), 4 dp wide. */
    static Note noteWithStroke(int orientation) {
        Note note = new Note(0, orientation, 100, 100);
        Layer layer = new Layer(note);
        // With the stroke width NaN, each point carries its own width: stride 3 reads x, y and
        // width, and six floats make two points, both 4 dp wide.
        layer.addStroke(new StrokeBuilder().setParent(layer).setInterval(0, 1).setColor(Color.BLACK)
                .setWidth(Float.NaN).setStride(3).setPoints(FloatBuffer.wrap(new float[]{10, 50, 4, 90, 50, 4}))
                .setPointsSize(6).build());
        note.addLayer(layer);
        return note;
    }

    private Bitmap export(Note note, int orientation) {
        // Maps the 100 x 100 dp note onto 200 x 200 px, so every coordinate and width doubles, on
        // a white background.
        return new StrokeRendererHelper(context).setNoteDimensions(100, 100).setTargetDimensions(200, 200)
                .setNoteOrientation(orientation).setRenderStrokes(StrokeUtils.getStrokes(note))
                .setBackground(Color.WHITE).getBitmap();
    }

    /** Image export: the stroke, scaled by 2, is inked over its 8 px width and nowhere else. */
    @Test
    public void exportDrawsStrokesInTheirPlacesAndWidths() {
        Bitmap bitmap = export(noteWithStroke(Surface.ROTATION_0), Surface.ROTATION_0);
        // (100, 100) lies midway along the scaled line from (20, 100) to (180, 100).
        assertEquals(Color.BLACK, bitmap.getPixel(100, 100));
        // y 103 lies inside the 8 px band from 96 to 104; y 108 below lies outside it.
        assertEquals(Color.BLACK, bitmap.getPixel(30, 103));
        assertEquals(Color.WHITE, bitmap.getPixel(100, 108));
        // x 190 lies past the stroke's end at 180; y 20 lies far above the band.
        assertEquals(Color.WHITE, bitmap.getPixel(190, 100));
        assertEquals(Color.WHITE, bitmap.getPixel(100, 20));
    }

    /** A note turned by 90 degrees shows its horizontal stroke upright, at x = 200 - 2 * 50. */
    @Test
    public void exportTurnsTheNoteByItsOrientation() {
        Bitmap bitmap = export(noteWithStroke(Surface.ROTATION_90), Surface.ROTATION_90);
        // After turning, the stroke runs vertically along x = 100. y 30 lies on it; x 30 and x 108
        // lie off it.
        assertEquals(Color.BLACK, bitmap.getPixel(100, 100));
        assertEquals(Color.BLACK, bitmap.getPixel(100, 30));
        assertEquals(Color.WHITE, bitmap.getPixel(30, 100));
        assertEquals(Color.WHITE, bitmap.getPixel(108, 100));
    }

    /** Library thumbnail: written to the note's thumb file at 1 px a dp, dropped on invalidation. */
    @Test
    public void thumbnailShowsTheStrokesAndIsDroppedWhenInvalidated() throws Exception {
        Note note = noteWithStroke(Surface.ROTATION_0);
        // true reports that the thumbnail was written. The PNG is then read from disk and decoded
        // to check its pixels.
        assertTrue(RasterCacheUtils.generateThumbnail(context, note));
        File file = RasterCacheUtils.getThumbFile(context, note.getIdentifier());
        byte[] png = Files.readAllBytes(file.toPath());
        Bitmap thumb = BitmapFactory.decodeByteArray(png, 0, png.length);
        // At 1 px per dp the stroke at y 50 covers 48 to 52, so y 56 and y 10 stay white.
        assertEquals(100, thumb.getWidth());
        assertEquals(Color.BLACK, thumb.getPixel(50, 50));
        assertEquals(Color.WHITE, thumb.getPixel(50, 56));
        assertEquals(Color.WHITE, thumb.getPixel(50, 10));

        RasterCacheUtils.invalidateThumbs(context, note.getIdentifier());
        // Invalidation deletes the thumb file itself.
        assertFalse(file.exists());
    }
}
