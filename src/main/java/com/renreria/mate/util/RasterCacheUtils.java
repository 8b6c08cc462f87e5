package com.renreria.mate.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.tools.ToolConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The cached raster images of notes: one PNG thumbnail a note, drawn from its strokes at one
 * pixel a dp, turned by its orientation, and dropped when the note changes; a library cell draws
 * its own at its size.
 */
public class RasterCacheUtils {

    private static final String THUMBS_DIR = "thumbs";

    /** Where the thumbnail of the note with this identifier is kept. */
    public static File getThumbFile(Context context, String noteIdentifier) {
        // Identifiers are base64 and may hold '/', which a file name can't.
        String name = noteIdentifier.replace('/', '_').replace('+', '-').replace("=", "");
        return new File(new File(context.getFilesDir(), THUMBS_DIR), name + ".png");
    }

    /** Draws the note's strokes into its thumbnail file; false if it can't be written. */
    public static boolean generateThumbnail(Context context, Note note) {
        File file = getThumbFile(context, note.getIdentifier());
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            getRenderer(context, note)
                    .setImageType(Bitmap.CompressFormat.PNG)
                    .setOutput(output)
                    .render();
            return true;
        } catch (IOException e) {
            file.delete();
            return false;
        }
    }

    /**
     * The note's thumbnail for a cell of size x size pixels: its strokes drawn turned by its
     * orientation with its long side size pixels, so thin strokes keep their lines.
     */
    public static Bitmap getThumbnail(Context context, Note note, int size) {
        float scale = (float) size / Math.max(note.getWidthDP(), note.getHeightDP());
        // The target is given as the note lies unturned: the renderer turns it with the note.
        return getRenderer(context, note)
                .setTargetDimensions(Math.round(note.getWidthDP() * scale), Math.round(note.getHeightDP() * scale))
                .getBitmap();
    }

    private static StrokeRendererHelper getRenderer(Context context, Note note) {
        return new StrokeRendererHelper(context)
                .setNoteDimensions(note.getWidthDPForOrientation(), note.getHeightDPForOrientation())
                .setNoteOrientation(note.getOrientation())
                .setRenderStrokes(StrokeUtils.getStrokes(note))
                .setBackground(Color.WHITE);
    }

    /** Drops the cached thumbnail of the note with this identifier. */
    public static void invalidateThumbs(Context context, String noteIdentifier) {
        getThumbFile(context, noteIdentifier).delete();
    }

    /**
     * Writes paths (in note dp of an older local note) as a thumbnail PNG, one pixel a dp, to the
     * file thumbUri names.
     */
    public static boolean generateThumbnail(Context context, List<Path> paths, Uri thumbUri) {
        if (paths == null || thumbUri == null || thumbUri.getPath() == null) return false;
        Bitmap bitmap = Bitmap.createBitmap(LEGACY_NOTE_WIDTH, LEGACY_NOTE_HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = ToolConfig.getStrokePathPaint();
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
        try (FileOutputStream output = new FileOutputStream(thumbUri.getPath())) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (IOException e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    /** The page size of the older local notes, in dp. */
    private static final int LEGACY_NOTE_WIDTH = 592;
    private static final int LEGACY_NOTE_HEIGHT = 840;
}
