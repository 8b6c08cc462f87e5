/*
 * Renders each selected note's strokes into its own JPEG or PNG file in the export folder, off the
 * main thread, and hands the list of file paths to an ExportTaskListener. The constructor fixes
 * the extension and background colour from the compress format and fetches the database and
 * template singletons. doInBackground empties the folder and calls generateImage for each note;
 * generateImage loads the strokes, optionally builds a template background, and drives
 * StrokeRendererHelper to write the file. onPostExecute reports either all the paths with the
 * matching MIME type or the IOException that stopped the run.
 */
package com.renreria.mate.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.export.ExportNote;
import com.renreria.mate.intent.IntentChooser;
import com.renreria.mate.listener.ExportTaskListener;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.templates.TemplateProvider;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.StrokeRendererHelper;
import com.renreria.mate.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExportImageAsyncTask extends AsyncTask<Void, Void, Void> {

    private final File exportDir;
    private List<ExportNote> notes;
    private Bitmap.CompressFormat exportImageType;
    /**
     * Absolute file paths in note order, one for each note rendered before any failure.
     */
    private ArrayList<String> exportURIs;
    private ExportTaskListener exportTaskListener;
    private Throwable throwable;
    private String fileExtension;
    private Context context;
    private int noteBackgroundColor;
    private DatabaseManager databaseManager;
    private TemplateProvider templateProvider;

    public ExportImageAsyncTask(List<ExportNote> notes, ExportTaskListener exportTaskListener, File exportDir, Bitmap.CompressFormat exportImageType, Context context) {
        this.exportImageType = exportImageType;
        this.notes = notes;
        this.exportTaskListener = exportTaskListener;
        this.exportDir = exportDir;
        this.context = context;
        exportURIs = new ArrayList<String>();
        setExportType(exportImageType);

        databaseManager = DatabaseManager.getInstance(context);
        templateProvider = TemplateProvider.getInstance(context);
    }

    /**
     * JPEG has no alpha channel, so its notes get a white background, while PNG keeps
     * transparency. Any other format leaves the extension and colour unset.
     */
    private void setExportType(Bitmap.CompressFormat exportImageType) {
        switch (exportImageType) {
            case JPEG:
                noteBackgroundColor = Color.WHITE;
                fileExtension = ".jpeg";
                break;
            case PNG:
                noteBackgroundColor = Color.TRANSPARENT;
                fileExtension = ".png";
                break;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            clearCacheDir(exportDir); // make sure folder is empty
            // The first IOException ends the loop. Images already written stay on disk and their
            // paths stay in exportURIs, but the listener only receives onError.
            for (ExportNote note : notes) {
                generateImage(note);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throwable = e;
        }

        return null;
    }

    private void clearCacheDir(File myDir) {
        // if there is cache - first clear it
        if (myDir.exists() && myDir.isDirectory()) {
            File[] files = myDir.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void generateImage(ExportNote exportNote) throws IOException {
        Note note = exportNote.getNote();
        // Strokes are read from the database on this background thread, one query for each note.
        List<Stroke> strokes = databaseManager.getStrokes(note);

        String fileName = exportNote.getFileName();
        fileName += fileExtension;

        File file = new File(exportDir, fileName);
        int orientation = note.getOrientation();
        Bitmap background = null;

        // A template background is drawn only when this variant check passes; otherwise only the
        // colour chosen in setExportType sits behind the strokes.
        if (Utils.isMontblancVariant()) {
            // blockingGet makes this background thread wait for the template's file location
            // before decoding it.
            Bitmap templateBitmap = BitmapFactory.decodeFile(
                    templateProvider.getTemplateUri(exportNote.getNote().getTemplateId()).blockingGet()
            );
            // The matrix is built from the template's own size and the note's flip flag.
            // createBitmap applies it to the whole template area, without filtering, to produce a
            // new bitmap.
            Matrix matrix = OrientationUtils.getBackgroundFlipTransformation(
                    templateBitmap.getWidth(),
                    templateBitmap.getHeight(),
                    note.isTemplateFlipped()
            );
            background = Bitmap.createBitmap(
                    templateBitmap,
                    0,
                    0,
                    templateBitmap.getWidth(),
                    templateBitmap.getHeight(),
                    matrix,
                    false
            );
        }

        // The target pixel size depends only on paper size: A4 notes render to 2551 by 3508 and
        // all others to 1748 by 2551. The note's own DP size and orientation are passed to the
        // helper separately.
        int width = note.isA4Size() ? 2551 : 1748;
        int height = note.isA4Size() ? 3508 : 2551;

        // try-with-resources closes the file stream even when render throws.
        try (FileOutputStream output = new FileOutputStream(file)) {

            StrokeRendererHelper strokeRendererHelper = new StrokeRendererHelper(context)
                    .setNoteDimensions(note.getWidthDPForOrientation(), note.getHeightDPForOrientation())
                    .setTargetDimensions(width, height)
                    .setNoteOrientation(orientation)
                    .setRenderStrokes(strokes)
                    .setBackground(noteBackgroundColor);

            if (background != null) {
                strokeRendererHelper.setNoteBackground(background);
            }

            strokeRendererHelper.setImageType(exportImageType)
                    .setOutput(output)
                    .render();
        }

        // The path is recorded only after the stream has closed without an exception, so every
        // listed file was fully written.
        exportURIs.add(file.getAbsolutePath());
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        if (throwable == null) {
            // PNG maps to the PNG MIME type, and every other format maps to JPEG.
            exportTaskListener.onFilesGenerated(exportURIs, exportImageType == Bitmap.CompressFormat.PNG
                    ? IntentChooser.ChooserMimeType.MIME_TYPE_PNG : IntentChooser.ChooserMimeType.MIME_TYPE_JPEG);
        } else {
            exportTaskListener.onError(throwable);
        }
    }
}
