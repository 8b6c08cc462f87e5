package com.renreria.mate;

/**
 * The split screen PreviewActivity starts for the note at "currentNotePos" of the current
 * collection. The older SplitActivity (with SplitController and SplitView) is to be joined into
 * this role; until then this is the screen's host class only.
 */
public class SplitNoteActivity extends BaseActivity {

    public static final String EXTRA_CURRENT_NOTE_POS = "currentNotePos";
}
