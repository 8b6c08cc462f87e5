package com.renreria.mate.listener;

/**
 * What the text search screen hands to its host: opening a found note, the sign-in, closing.
 */
public interface TextSearchControllerListener {
    /** The position is the found note's position in the current collection. */
    void onNotePreviewRequested(int position);

    void onInkSpaceLoginRequested();

    void onCancel();
}
