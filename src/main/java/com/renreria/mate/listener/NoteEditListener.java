/*
 * Callbacks for a note editor: cancel, save with the saved note id, and a loading failure.
 */
package com.renreria.mate.listener;

public interface NoteEditListener {
    void onCancel();

    void onSave(long noteId);

    void onNoteLoadingError();
}
