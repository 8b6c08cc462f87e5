package com.renreria.mate.recognition;

import android.os.Bundle;

/**
 * Opens the text export of the notes whose ids the bundle holds under "note_ids".
 */
public interface ExportAsTextListener {
    void onExportAsTextRequested(Bundle data);
}
