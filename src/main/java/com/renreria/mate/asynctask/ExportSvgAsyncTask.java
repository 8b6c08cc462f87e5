/*
 * Writes one SVG file per chosen note on a background thread. For each note it loads the strokes
 * from DatabaseManager and opens a file in exportDir named after the note. It writes the svg
 * element sized to the note, then one path per stroke through writePath. The first IOException or
 * RuntimeException stops the loop. Files already written stay, but the listener gets only the
 * error; otherwise it gets all paths at once on the main thread.
 */
package com.renreria.mate.asynctask;

import android.os.AsyncTask;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.export.ExportNote;
import com.renreria.mate.intent.IntentChooser;
import com.renreria.mate.listener.ExportTaskListener;
import com.renreria.mate.persistence.DatabaseManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes each selected note as an SVG file: one polyline path per stroke, in the stroke's colour
 * and width, on a canvas the size of the note.
 */
public class ExportSvgAsyncTask extends AsyncTask<Void, Void, Void> {

    private final List<ExportNote> notes;
    private final ExportTaskListener exportTaskListener;
    private final File exportDir;
    private final ArrayList<String> exportPaths = new ArrayList<>();
    private Throwable throwable;

    public ExportSvgAsyncTask(List<ExportNote> notes, ExportTaskListener exportTaskListener, File exportDir) {
        this.notes = notes;
        this.exportTaskListener = exportTaskListener;
        this.exportDir = exportDir;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            for (ExportNote exportNote : notes) {
                Note note = exportNote.getNote();
                // the manager is set up by the library before anything can be exported
                List<Stroke> strokes = DatabaseManager.getInstance(null).getStrokes(note);
                File file = new File(exportDir, exportNote.getFileName() + ".svg");
                // The writer is closed even when a stroke fails midway, before the error reaches
                // the catch below.
                try (Writer out = new FileWriter(file)) {
                    out.write(String.format(Locale.US,
                            "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\">\n",
                            note.getWidthDPForOrientation(), note.getHeightDPForOrientation()));
                    for (Stroke stroke : strokes) {
                        writePath(out, stroke);
                    }
                    out.write("</svg>\n");
                }
                exportPaths.add(file.getAbsolutePath());
            }
        } catch (IOException | RuntimeException e) {
            throwable = e;
        }
        return null;
    }

    private static void writePath(Writer out, Stroke stroke) throws IOException {
        FloatBuffer points = stroke.getPoints();
        int stride = stroke.getStride();
        StringBuilder data = new StringBuilder();
        // Takes x and y from the start of each stride-sized group. With stride 3 and size 9,
        // values are read at 0, 3 and 6, so points (10,20), (30,40) and (50,60) give "M10.00 20.00
        // L30.00 40.00 L50.00 60.00". A stroke with fewer than two floats gives an empty path.
        for (int i = 0; i + 1 < stroke.getSize(); i += stride) {
            data.append(i == 0 ? 'M' : 'L')
                    .append(String.format(Locale.US, "%.2f %.2f ", points.get(i), points.get(i + 1)));
        }
        // A NaN width is drawn as 1.
        float width = Float.isNaN(stroke.getWidth()) ? 1f : stroke.getWidth();
        // Locale.US keeps the decimal point a dot whatever the device locale. The mask drops alpha
        // and %06X pads to six digits, so 0xFF00FF00 becomes #00FF00.
        out.write(String.format(Locale.US,
                "<path d=\"%s\" fill=\"none\" stroke=\"#%06X\" stroke-width=\"%.2f\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>\n",
                data.toString().trim(), stroke.getColor() & 0xFFFFFF, width));
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (throwable == null) {
            exportTaskListener.onFilesGenerated(exportPaths, IntentChooser.ChooserMimeType.MIME_TYPE_SVG);
        } else {
            exportTaskListener.onError(throwable);
        }
    }
}
