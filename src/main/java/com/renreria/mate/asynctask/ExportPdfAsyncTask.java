/*
 * Renders the chosen notes into a single PDF on a background thread and reports the outcome on the
 * main thread. doInBackground draws each note's strokes onto a white bitmap at the note's own size
 * and puts it on a page of that same size. It writes the document to a file in exportDir named
 * after the first note, storing any IOException or RuntimeException in throwable instead of
 * throwing it. onPostExecute then passes either the file path or that error to the listener.
 */
package com.renreria.mate.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.export.ExportNote;
import com.renreria.mate.intent.IntentChooser;
import com.renreria.mate.listener.ExportTaskListener;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.util.StrokeRendererHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes the selected notes as the pages of one PDF document (named after the first note), each
 * page the size of its note in points, the strokes drawn on white.
 */
public class ExportPdfAsyncTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final List<ExportNote> notes;
    private final ExportTaskListener exportTaskListener;
    private final File exportDir;
    /**
     * Set only after the whole document has been written, so it stays null on failure.
     */
    private String exportPath;
    private Throwable throwable;

    public ExportPdfAsyncTask(Context context, List<ExportNote> notes, ExportTaskListener exportTaskListener, File exportDir) {
        this.context = context;
        this.notes = notes;
        this.exportTaskListener = exportTaskListener;
        this.exportDir = exportDir;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        PdfDocument document = new PdfDocument();
        File file = new File(exportDir, notes.get(0).getFileName() + ".pdf");
        try (FileOutputStream output = new FileOutputStream(file)) {
            for (int i = 0; i < notes.size(); i++) {
                Note note = notes.get(i).getNote();
                int width = note.getWidthDPForOrientation();
                int height = note.getHeightDPForOrientation();
                // Note and target sizes are the same, so the bitmap is drawn unscaled and fills
                // the page exactly.
                Bitmap page = new StrokeRendererHelper(context)
                        .setNoteDimensions(width, height)
                        .setTargetDimensions(width, height)
                        .setNoteOrientation(note.getOrientation())
                        .setRenderStrokes(databaseManager.getStrokes(note))
                        .setBackground(Color.WHITE)
                        .getBitmap();
                // Page numbers start at 1, so the third note becomes page 3.
                PdfDocument.Page pdfPage = document.startPage(new PdfDocument.PageInfo.Builder(width, height, i + 1).create());
                pdfPage.getCanvas().drawBitmap(page, 0, 0, null);
                document.finishPage(pdfPage);
            }
            document.writeTo(output);
            exportPath = file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            throwable = e;
        } finally {
            // The document is closed whether or not writing succeeded; try-with-resources has
            // already closed the output stream by this point.
            document.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (throwable == null) {
            exportTaskListener.onFileGenerated(exportPath, IntentChooser.ChooserMimeType.MIME_TYPE_PDF);
        } else {
            exportTaskListener.onError(throwable);
        }
    }
}
