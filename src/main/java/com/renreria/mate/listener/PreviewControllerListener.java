/*
 * Callbacks for the preview screen, joining toolbar, login and export-as-text events with requests
 * that carry a template ID, ink-to-action data or a note ID, plus a request to finish the
 * activity.
 */
package com.renreria.mate.listener;

import com.renreria.mate.model.InkToActionData;
import com.renreria.mate.recognition.ExportAsTextListener;

import java.util.ArrayList;

public interface PreviewControllerListener extends BaseToolbarControllerListener, InkspaceLoginListener, ExportAsTextListener {
    void onTemplateChangeRequested(String templateID);

    void onInkToActionRequested(ArrayList<InkToActionData> inkToActionData);

    void onNoteOpenInLiveModeRequested(int noteId);

    void onNoteSplitRequested(int noteId);

    void onNoteEditRequested(int noteId);

    void finishActivity();
}
