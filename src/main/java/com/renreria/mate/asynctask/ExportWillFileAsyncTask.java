/*
 * Writes one .will file per chosen note on a background thread. Each note's cloud strokes are
 * copied into model Strokes that hold only points, stride, start and end value, so colour, width
 * and blend mode are not part of the output. StrokeSerializer then writes them to a file in
 * exportDir named after the note. The first failure ends the loop and is the only thing reported;
 * otherwise the listener gets every path on the main thread.
 */
package com.renreria.mate.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.renreria.mate.export.ExportNote;
import com.renreria.mate.intent.IntentChooser;
import com.renreria.mate.listener.ExportTaskListener;
import com.renreria.mate.model.Stroke;
import com.renreria.mate.model.StrokeSerializer;
import com.renreria.mate.persistence.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes each selected note's strokes as a WILL vectors file (model/StrokeSerializer).
 */
public class ExportWillFileAsyncTask extends AsyncTask<Void, Void, Void> {

    private final List<ExportNote> notes;
    private final ExportTaskListener exportTaskListener;
    private final File exportDir;
    private final ArrayList<String> exportPaths = new ArrayList<>();
    private Throwable throwable;

    public ExportWillFileAsyncTask(List<ExportNote> notes, ExportTaskListener exportTaskListener, File exportDir) {
        this.notes = notes;
        this.exportTaskListener = exportTaskListener;
        this.exportDir = exportDir;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // One serializer is reused for every note.
        StrokeSerializer serializer = new StrokeSerializer();
        try {
            for (ExportNote exportNote : notes) {
                List<Stroke> strokes = new ArrayList<>();
                // the manager is set up by the library before anything can be exported
                for (com.renreria.mate.cloud.manager.Stroke stroke : DatabaseManager.getInstance(null).getStrokes(exportNote.getNote())) {
                    strokes.add(new Stroke(stroke.getPoints(), stroke.getStride(), stroke.getStartValue(), stroke.getEndValue()));
                }
                File file = new File(exportDir, exportNote.getFileName() + ".will");
                // serialize reports failure by returning false. Throwing an IOException sends that
                // case down the same error path as thrown failures, and later notes are not
                // written.
                if (!serializer.serialize(Uri.fromFile(file), strokes)) {
                    throw new IOException("Can't write " + file);
                }
                exportPaths.add(file.getAbsolutePath());
            }
        } catch (IOException | RuntimeException e) {
            throwable = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (throwable == null) {
            exportTaskListener.onFilesGenerated(exportPaths, IntentChooser.ChooserMimeType.MIME_TYPE_WILL);
        } else {
            exportTaskListener.onError(throwable);
        }
    }
}
