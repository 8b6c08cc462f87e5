/*
 * Writes a document stream from a cloud export into one .docx or .pptx file in the export folder,
 * off the main thread, and then reports the result to an ExportTaskListener. The caller passes the
 * stream to execute(). doInBackground empties the folder, copies the stream into a file named
 * after the first selected note, and records either the file path or the IOException.
 * onPostExecute, on the main thread, turns that into onFileGenerated or onError.
 */
package com.renreria.mate.asynctask;

import android.os.AsyncTask;

import com.renreria.mate.export.ExportNote;
import com.renreria.mate.intent.IntentChooser;
import com.renreria.mate.listener.ExportTaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ExportDocAsyncTask extends AsyncTask<InputStream, Void, Void> {

    private static final String TAG = ExportDocAsyncTask.class.getSimpleName();
    private static final String PPTX_EXTENSION = ".pptx";
    private static final String DOC_EXTENSION = ".docx";
    private static final boolean DEBUG = false;
    private final List<ExportNote> selectedNotes;
    private final ExportTaskListener exportTaskListener;
    private File exportDir;
    private IntentChooser.ChooserMimeType mimeType;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask only runs after the
     * background step has completed.
     */
    private String generatedFilePath;
    private Throwable throwable;

    public ExportDocAsyncTask(ExportTaskListener exportTaskListener, List<ExportNote> selectedNotes, File exportDir, IntentChooser.ChooserMimeType mimeType) {
        this.selectedNotes = selectedNotes;
        this.exportTaskListener = exportTaskListener;
        this.exportDir = exportDir;
        this.mimeType = mimeType;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(InputStream... inputStreams) {
        InputStream inputStream = inputStreams[0];
        OutputStream outputStream = null;

        String fileExtension;

        // Only the doc and pptx types are accepted. Any other type throws before the folder is
        // touched, so nothing gets deleted.
        switch (mimeType) {
            case MIME_TYPE_DOC:
                fileExtension = DOC_EXTENSION;
                break;
            case MIME_TYPE_PPTX:
                fileExtension = PPTX_EXTENSION;
                break;
            default:
                throw new UnsupportedOperationException();
        }

        // Every existing entry in the folder is removed first, so the folder ends up holding only
        // this export.
        clearCacheDir(exportDir);

        // Only the first note names the file, even when several are selected, and an empty list
        // throws here. For example, a note named "Meeting" with MIME_TYPE_PPTX gives
        // exportDir/Meeting.pptx.
        generatedFilePath = exportDir.getAbsolutePath() + "/" + selectedNotes.get(0).getFileName() + fileExtension;

        try {
            outputStream = new FileOutputStream(generatedFilePath);
            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }

            inputStream.close();

            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            // Stored instead of rethrown so that onPostExecute can report it through onError.
            throwable = e;
            e.printStackTrace();
        } finally {
            // Runs whether or not the copy failed, so both streams get closed on every path.
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Deletes only the folder's direct entries; File.delete does not remove a subfolder that still
     * has contents.
     */
    private void clearCacheDir(File myDir) {
        // if there is cache - first clear it
        if (myDir.exists() && myDir.isDirectory()) {
            File[] files = myDir.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (throwable == null) {
            exportTaskListener.onFileGenerated(generatedFilePath, mimeType);
        } else {
            exportTaskListener.onError(throwable);
        }
    }


}
