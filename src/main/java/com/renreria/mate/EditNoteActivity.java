/*
 * Wires an EditNoteController to the view: the controller receives the toolbar clicks and ink
 * touches, gets the lifecycle calls, and stays registered on the app event bus from onCreate until
 * onDestroy. The note position is -1 for a new note, and the selected tool survives recreation
 * through its enum name. The controller ends the edit through the EditLayerListener callbacks:
 * onSave and onSplitLayerRequested set RESULT_OK with the position, while onCancel sets
 * RESULT_CANCELED.
 */
package com.renreria.mate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renreria.mate.controller.edit.EditNoteController;
import com.renreria.mate.listener.EditLayerListener;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.tools.ToolManager;
import com.renreria.mate.view.EditNoteView;

/**
 * Edits one note: the one at "currentNotePos" of the current collection, or a new one
 * ("createNewNote"). Back or save stores the edits; the result tells the preview which page to
 * show.
 */
public class EditNoteActivity extends BaseActivity implements EditLayerListener {

    public static final String EXTRA_CURRENT_NOTE_POS = "currentNotePos";
    public static final String EXTRA_CREATE_NEW_NOTE = "createNewNote";
    private static final String STATE_SELECTED_TOOL = "selectedTool";

    private EditNoteController controller;
    private int currentNotePosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_note);
        EditNoteView editNoteView = findViewById(R.id.edit_note_view);
        // The create flag takes precedence over any position extra; without either extra, the
        // position is also -1.
        currentNotePosition = getIntent().getBooleanExtra(EXTRA_CREATE_NEW_NOTE, false)
                ? -1 : getIntent().getIntExtra(EXTRA_CURRENT_NOTE_POS, -1);

        controller = new EditNoteController(editNoteView, this, findViewById(R.id.layer_list), currentNotePosition);
        editNoteView.setToolbarItemsListener(controller.getToolbarClickListener(), controller);
        editNoteView.getInkView().setOnTouchListener(controller);
        // The string is checked first because valueOf throws on a null name.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_SELECTED_TOOL) != null) {
            controller.setOnRestoreSelectedTool(ToolManager.ToolType.valueOf(savedInstanceState.getString(STATE_SELECTED_TOOL)));
        }
        // Runs after the restore, so the toolbar shows the restored tool rather than the default.
        editNoteView.updateToolbarButtons(controller.getSelectedTool());
        // The sticky helper only calls the plain register helper, which skips a controller that is
        // already registered.
        registerStickyEventBusListener(controller, appEventBus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SELECTED_TOOL, controller.getSelectedTool().name());
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        controller.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before release, so no bus event reaches a released controller.
        unregisterEventBusListener(controller, appEventBus);
        controller.releaseResources();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only a false return lets the activity handle back itself.
        if (!controller.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /** A page other than the edited one was saved: the copy to a new page. */
    @Override
    public void onSave(String identifier) {
        Intent data = new Intent();
        data.putExtra(EXTRA_CURRENT_NOTE_POS, currentNotePosition);
        // A saved identifier that differs from the note at the position means the copy went to a
        // new page. A new note (-1) is never flagged, and the position check also keeps getNote
        // from being called with -1.
        data.putExtra("duplicateToNewPage", currentNotePosition >= 0 && !identifier.equals(
                DatabaseManager.getInstance(this).getCurrentCollection().getNote(currentNotePosition).getIdentifier()));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /** The note is saved; the preview shows the page that is to be split. */
    @Override
    public void onSplitLayerRequested(String layerIdentifier) {
        Intent data = new Intent();
        data.putExtra(EXTRA_CURRENT_NOTE_POS, currentNotePosition);
        data.putExtra("splitNote", true);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
