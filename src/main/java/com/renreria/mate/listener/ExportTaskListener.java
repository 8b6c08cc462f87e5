package com.renreria.mate.listener;

import com.renreria.mate.intent.IntentChooser.ChooserMimeType;

import java.util.ArrayList;

/**
 * The outcome of an export task: the files it wrote, or the error that stopped it.
 */
public interface ExportTaskListener {
    void onFilesGenerated(ArrayList<String> exportFilePaths, ChooserMimeType exportType);

    void onFileGenerated(String exportFilePath, ChooserMimeType exportType);

    void onError(Throwable e);
}
