package com.renreria.mate;

/**
 * Edits one note: the one at "currentNotePos" of the current collection, or a new one
 * ("createNewNote").
 */
public class EditNoteActivity extends BaseActivity {

    public static final String EXTRA_CURRENT_NOTE_POS = "currentNotePos";
    public static final String EXTRA_CREATE_NEW_NOTE = "createNewNote";
}
