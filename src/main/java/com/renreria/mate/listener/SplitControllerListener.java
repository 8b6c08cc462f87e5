/*
 * Callbacks for a split flow: cancel, save with an array of ids, and a loading failure.
 */
package com.renreria.mate.listener;

public interface SplitControllerListener {

    void onCancel();

    void onSave(String[] splitedIds);

    void onNoteLoadingError();
}
