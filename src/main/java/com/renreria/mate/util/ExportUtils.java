/*
 * Turns selected notes into export files and hands them to the platform share sheet. Local formats
 * (SVG, PDF, PNG, JPEG, WILL) run an AsyncTask on the thread pool. DOC and PPTX first ask the
 * cloud service for a document, then pass the returned stream to a task, while video asks the
 * cloud service for an id and opens a URL. Every run builds a progress dialog and an
 * ExportListener, which registers itself in the static runningExport; on completion or error it
 * clears that slot, dismisses the dialog and shows either the chooser or an alert.
 * showExportDialogOnOrientationChange uses the slot to put a new dialog on a recreated screen.
 */
package com.renreria.mate.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.renreria.mate.R;
import com.renreria.mate.asynctask.ExportDocAsyncTask;
import com.renreria.mate.asynctask.ExportImageAsyncTask;
import com.renreria.mate.asynctask.ExportPdfAsyncTask;
import com.renreria.mate.asynctask.ExportSvgAsyncTask;
import com.renreria.mate.asynctask.ExportWillFileAsyncTask;
import com.renreria.mate.cloud.CloudService;
import com.renreria.mate.cloud.CloudServiceProvider;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.export.ExportNote;
import com.renreria.mate.intent.FileProvider;
import com.renreria.mate.intent.IntentChooser.ChooserAction;
import com.renreria.mate.intent.IntentChooser.ChooserMimeType;
import com.renreria.mate.listener.ExportTaskListener;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.recognition.ExportAsTextListener;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.CustomFadingProgressDialog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Utils used for exporting notes
 */
public class ExportUtils {

    /**
     * Receives results from an export task and owns the progress dialog for that run. The dialog
     * field is not final, because a screen rebuild swaps it for one on the new screen.
     */
    private static class ExportListener implements ExportTaskListener {

        private CustomFadingProgressDialog progressDialog;

        ExportListener(final CustomFadingProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
            // Building a listener registers it as the running export, so starting a new export
            // replaces whatever was held before.
            runningExport = this;
        }

        @Override
        public void onFilesGenerated(final ArrayList<String> exportFilePaths, final ChooserMimeType exportType) {

            // Dismisses the current dialog, which may be the replacement made after rotation, and
            // then uses that dialog's context to launch the chooser.
            progressDialog.dismiss();
            runningExport = null;

            setShareDialog(progressDialog.getContext(), exportType, exportFilePaths);
        }

        /**
         * Wraps a single path in a one-element list, so the share step picks ACTION_SEND rather
         * than SEND_MULTIPLE.
         */
        @Override
        public void onFileGenerated(String exportFilePath, ChooserMimeType exportType) {
            ArrayList<String> exportFileList = new ArrayList<>();
            exportFileList.add(exportFilePath);
            onFilesGenerated(exportFileList, exportType);
        }

        @Override
        public void onError(Throwable e) {
            progressDialog.dismiss();
            runningExport = null;

            // The alert opens on the dialog's context, which is the latest screen if the dialog
            // was swapped.
            CustomDialog.showAlertDialog(progressDialog.getContext(), R.string.export_error_dialog_title, R.string.export_error_dialog_text);
        }
    }

    /** The export whose files are being made, if one is. */
    private static ExportListener runningExport;

    /**
     * After the screen was made again (for example turned), shows the progress of the export that
     * is still running over the new screen; the export's end closes it.
     */
    public static void showExportDialogOnOrientationChange(Context context, String exportType) {
        ExportListener running = runningExport;
        // exportType is checked only for being non-empty; its value does not affect what is shown.
        if (running != null && exportType != null && !exportType.isEmpty()) {
            // The new dialog replaces the listener's reference, so its later dismiss acts on this
            // one and not on the dialog from the old screen.
            running.progressDialog = getDialogInstance(context);
            running.progressDialog.show();
        }
    }

    /**
     * Creates the action according to the export format selected and then displays the share dialog
     *
     * @param context                    Current context
     * @param notes                      List of {@link ExportNote} items selected
     * @param exportType                 {@link ChooserMimeType} value with the MIME type selected
     * @param firebaseAnalyticsUtils    If needed, this {@link FirebaseAnalyticsUtils} will be used to update analytics metrics (can be null)
     */
    public static void performExportByType(Context context, List<ExportNote> notes, ChooserMimeType exportType, FirebaseAnalyticsUtils firebaseAnalyticsUtils) {
        CustomFadingProgressDialog progressDialog = getDialogInstance(context);

        ExportListener listener = new ExportListener(progressDialog);
        AsyncTask<Void, Void, Void> exportTask = null;
        // Resolves to the "share" subfolder of the external files directory; it is created with
        // its parents when absent so the tasks can write there.
        File outputDir = new File(context.getExternalFilesDir(null), Consts.EXPORT_DIR);
        String exportTypeStringValue = "";

        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        // Each case chooses a task and an analytics label. PNG and JPEG share one task class and
        // differ only in the CompressFormat passed to it.
        switch (exportType) {
            case MIME_TYPE_SVG: {
                exportTask = new ExportSvgAsyncTask(notes, listener, outputDir);
                exportTypeStringValue = "SVG";
                break;
            }
            case MIME_TYPE_PDF: {
                exportTask = new ExportPdfAsyncTask(context, notes, listener, outputDir);
                exportTypeStringValue = "PDF";
                break;
            }
            case MIME_TYPE_PNG: {
                exportTask = new ExportImageAsyncTask(notes, listener, outputDir, Bitmap.CompressFormat.PNG, context);
                exportTypeStringValue = "PNG";
                break;
            }
            case MIME_TYPE_JPEG: {
                exportTask = new ExportImageAsyncTask(notes, listener, outputDir, Bitmap.CompressFormat.JPEG, context);
                exportTypeStringValue = "JPEG";
                break;
            }
            case MIME_TYPE_WILL: {
                exportTask = new ExportWillFileAsyncTask(notes, listener, outputDir);
                exportTypeStringValue = "WILL";
                break;
            }
            // Any other type, such as DOC, PPTX or plain text, returns here before the dialog is
            // shown or analytics is sent.
            default:
                return;
        }

        // The screen label comes from the activity's simple class name; any context other than
        // LibraryActivity is reported as "PreviewPage".
        String exporterScreen = context.getClass().getSimpleName().equals("LibraryActivity") ? "Library" : "PreviewPage";

        if (firebaseAnalyticsUtils != null) {
            firebaseAnalyticsUtils.makeExportAttemptAnalyticsEvent(exporterScreen,
                    exportTypeStringValue,
                    "Started");
        }

        // The dialog is shown before the task starts; the listener dismisses it when the files or
        // an error arrive.
        progressDialog.show();
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public static void performDownloadedDocumentExport(final Context context,
                                                       List<ExportNote> notes,
                                                       final ChooserMimeType exportType) {
        // isOnline shows its own no-connection alert, so returning here needs nothing more.
        if(!isOnline(context)){
            return;
        }

        File outputDir = new File(context.getExternalFilesDir(null), Consts.EXPORT_DIR);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        ArrayList<String> notebookIds = new ArrayList<>();
        for (ExportNote note : notes) {
            // The cloud request is keyed by each note's cloud id, kept in the same order as the
            // notes.
            notebookIds.add(note.getNote().getNimbusId());
        }
        final CustomFadingProgressDialog progressDialog = getDialogInstance(context);

        final ExportListener listener = new ExportListener(progressDialog);

        // The task is built now but run only after the download delivers a stream.
        final AsyncTask exportTask = new ExportDocAsyncTask(listener, notes, outputDir, exportType);

        final CloudService.DownloadDocumentListener downloadListener = new CloudService.DownloadDocumentListener() {
            @Override
            public void onDocumentDownloaded(InputStream inputStream) {
                // The downloaded stream becomes the task's single parameter.
                exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new InputStream[]{inputStream});
            }

            @Override
            public void onFailure() {
                // A failed download goes through the same error path as a failed task, so the
                // dialog closes and the slot is cleared.
                listener.onError(new Throwable("Error downloading"));
            }
        };

        String language = Preferences.getInkspaceAccountPreferences(context).getCloudHWRLanguage();

        // Only MIME_TYPE_DOC and MIME_TYPE_PPTX send a request, and both report to the same
        // download listener.
        if (exportType.equals(ChooserMimeType.MIME_TYPE_DOC)) {
            CloudServiceProvider.getCloudService(context).requestExportAsDocument(language, notebookIds, downloadListener);
        } else if (exportType.equals(ChooserMimeType.MIME_TYPE_PPTX)) {
            CloudServiceProvider.getCloudService(context).requestExportAsPowerPoint(language, notebookIds, downloadListener);
        }

        progressDialog.show();

    }

    public static void performInk2VideoExport(final Context context,
                                              ExportNote exportNote) {

        if(!isOnline(context)){
            return;
        }

        String notebookId = exportNote.getNote().getNimbusId();
        CustomFadingProgressDialog progressDialog = getDialogInstance(context);

        final ExportListener listener = new ExportListener(progressDialog);

        CloudService.InkToVideoListener videoListener = new CloudService.InkToVideoListener() {
            @Override
            public void onSuccessfullyCreated(String videoId) {

                String inkToVideoLocationUrl = MateConfiguration.getVideoLocationUrl();
                // Quote characters are removed before the id is appended: an id of "\"abc\""
                // becomes abc, and the URL is the base location followed by abc.
                videoId = videoId.replace("\"", "");
                openLink(context, inkToVideoLocationUrl + videoId);
                // Success closes the dialog and clears the slot directly instead of going through
                // onFilesGenerated, because there is no file to share.
                listener.progressDialog.dismiss();
                runningExport = null;
            }

            @Override
            public void onFailure(String error) {
                listener.onError(new Throwable(error));
            }
        };
        progressDialog.show();
        CloudServiceProvider.getCloudService(context).requestExportAsVideo(notebookId, videoListener);
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW for it.
     */
    private static void openLink(final Context context, String url){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

    /**
     * Shares content
     *
     * @param context          Current context
     * @param chosenFormat   {@link ChooserMimeType} the selected MIME type
     * @param exportFilePaths All paths for the files that will be shared
     */
    private static void showShareDialog(final Context context, final Bundle shareExtras, final ArrayList<String> exportFilePaths, final ChooserMimeType chosenFormat) {

        ChooserAction mAction = ChooserAction.SEND_ACTION;
        // Picks SEND_MULTIPLE for more than one file; one file keeps SEND, which expects a single
        // URI.
        if (exportFilePaths.size() > 1) {
            mAction = ChooserAction.SEND_MULTIPLE_ACTION;
        }

        Intent shareIntent = new Intent(mAction.getAction());
        shareIntent.setType(chosenFormat.getMimeType());
        // This flag is added to every file share, whatever the format.
        shareExtras.putBoolean("appGeneratedPdf", true);
        shareIntent.putExtras(shareExtras);
        ArrayList<Uri> uriArray = new ArrayList<>();
        for (String filePath : exportFilePaths) {
            File resultFile = new File(filePath);
            // Each path becomes a content URI through the FileProvider authority from resources.
            // Together with the read-grant flag below, this lets receiving apps open the files.
            Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), resultFile);
            uriArray.add(uri);
        }

        //valid intent if length is 1 ACTION_SEND
        putExtra(mAction, shareIntent, uriArray);

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooserIntent = Intent.createChooser(shareIntent, null);
        // The chooser starts only if some activity can handle the intent; otherwise the share
        // silently does nothing.
        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooserIntent);
        }
    }

    /**
     * SEND carries one Uri in EXTRA_STREAM and SEND_MULTIPLE a list, so the SEND branch expects at
     * least one URI and uses the first.
     */
    private static void putExtra(ChooserAction mAction, Intent mShareIntent, ArrayList<Uri> uriArray) {
        if (mAction.equals(ChooserAction.SEND_ACTION))
            mShareIntent.putExtra(Intent.EXTRA_STREAM, uriArray.get(0));
        else
            mShareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);

    }

    /**
     * Shares plain text through EXTRA_TEXT with the same extras as a file share, resolving and
     * starting a chooser the same way.
     */
    public static void showShareDialogOnTextExport(final Context context, Bundle shareExtras, String text) {

        Intent shareIntent = new Intent(ChooserAction.SEND_ACTION.getAction());
        shareIntent.setType(ChooserMimeType.MIME_TYPE_TEXT_PLAIN.getMimeType());
        shareIntent.putExtras(shareExtras);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooserIntent = Intent.createChooser(shareIntent, null);
        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooserIntent);
        }
    }

    /**
     * Adds a hashtag and an email subject from resources; the filename list is included only when
     * pages is non-null.
     */
    public static Bundle getExportExtras(final Resources resources, final ArrayList<String> pages) {

        Bundle shareExtras = new Bundle();
        shareExtras.putString("intentChooser.export.hashtag", resources.getString(R.string.page_export_hashtag));
        shareExtras.putString("intentChooser.export.email.subject", resources.getString(R.string.page_export_email_subject));
        if (pages != null) {
            shareExtras.putStringArrayList("intentChooser.export.filenames", pages);
        }
        return shareExtras;
    }

    /**
     * Deletes only the direct children and then the folder. A non-empty subfolder fails to delete,
     * and then the folder itself stays too.
     */
    public static void clearCacheDir(final Context context) {
        File outputDir = new File(context.getExternalFilesDir(null), Consts.EXPORT_DIR);
        if(outputDir.exists() && outputDir.isDirectory()){
            for(File file : outputDir.listFiles()){
               file.delete();
            }
            outputDir.delete();
        }
    }

    /**
     * Displays the share context menu
     */
    private static void setShareDialog(final Context context, final ChooserMimeType chosenFormat, final ArrayList<String> exportedFiles) {
        // The exported file list serves both as the files to share and as the filenames extra.
        showShareDialog(context, getExportExtras(context.getResources(), exportedFiles), exportedFiles, chosenFormat);
    }

    private static CustomFadingProgressDialog getDialogInstance(final Context context) {
        // A fresh dialog with the "generating" text is made on each call; callers show it
        // themselves.
        CustomFadingProgressDialog progressDialog = new CustomFadingProgressDialog(context, R.style.ProgressOverlay);
        progressDialog.setProgressTxt(context.getResources().getString(R.string.custom_fading_progres_text_generating));

        return progressDialog;
    }

    public static void handleExportAsText(final Context context, ExportAsTextListener exporter, final List<Note> selectedNotes){
        // The variant check skips the online test. Otherwise, when offline, the alert is shown and
        // the exporter is not called.
        if (Utils.isMontblancVariant() || isOnline(context)) {
            ArrayList<String> identifiers = getNoteIds(selectedNotes);
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("note_ids", identifiers);
            exporter.onExportAsTextRequested(bundle);
        }
    }

    /**
     * Has a side effect as well as a result: when offline it shows the no-connection alert before
     * returning false.
     */
    private static boolean isOnline(final Context context){
        CloudService cloudService = CloudServiceProvider.getCloudService(context);
        boolean isOnline = cloudService.isOnline();
        if (!isOnline) {
            CustomDialog.showAlertDialog(context,
                    R.string.export_as_text_no_internet_dialog_title,
                    R.string.export_as_text_no_internet_dialog_message);
        }
        return isOnline;
    }

    private static ArrayList<String> getNoteIds(final List<Note> selectedNotes) {
        // Keeps the selection order and is sized to the list up front.
        ArrayList<String> identifiers = new ArrayList<String>(selectedNotes.size());
        for (Note selectedNote : selectedNotes) {
            identifiers.add(selectedNote.getIdentifier());
        }
        return identifiers;
    }

}
