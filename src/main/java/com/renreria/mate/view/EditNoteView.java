/*
 * Looks up the editor's toolbar buttons, ink view and progress indicator by id on each call, so
 * every id must be in the inflated layout or the call throws. One click listener is shared by all
 * six toolbar buttons, and undo also gets a long-click listener. releaseResources clears these
 * listeners and the ink view's touch listener, so the view holds no handlers afterwards.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.renreria.mate.R;
import com.renreria.mate.tools.ToolManager;

/**
 * The editor screen: the toolbar with the tools, undo, redo and save, the ink view and the layer
 * list.
 */
public class EditNoteView extends LinearLayout {

    /**
     * The buttons that share the one click listener in setToolbarItemsListener.
     */
    private static final int[] TOOLBAR_BUTTONS = {R.id.edit_note_btn_pen, R.id.edit_note_btn_eraser,
            R.id.edit_note_btn_selection, R.id.edit_note_btn_undo, R.id.edit_note_btn_redo, R.id.edit_note_btn_save};

    public EditNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InkView getInkView() {
        return findViewById(R.id.ink_view);
    }

    public View getToolbar() {
        return findViewById(R.id.edit_note_toolbar);
    }

    public void setToolbarItemsListener(OnClickListener clickListener, OnLongClickListener longClickListener) {
        for (int id : TOOLBAR_BUTTONS) {
            findViewById(id).setOnClickListener(clickListener);
        }
        // Only undo takes a long click.
        findViewById(R.id.edit_note_btn_undo).setOnLongClickListener(longClickListener);
    }

    public void showLoadingIndicator() {
        findViewById(R.id.edit_note_progress).setVisibility(VISIBLE);
    }

    public void hideLoadingIndicator() {
        findViewById(R.id.edit_note_progress).setVisibility(GONE);
    }

    public void toggleUndoRedoButtons(boolean canUndo, boolean canRedo) {
        findViewById(R.id.edit_note_btn_undo).setEnabled(canUndo);
        findViewById(R.id.edit_note_btn_redo).setEnabled(canRedo);
    }

    /** Marks the button of the tool in use. */
    public void updateToolbarButtons(ToolManager.ToolType toolType) {
        // The three calls together select at most one button; a tool type that matches none of the
        // three, or null, leaves all three unselected.
        findViewById(R.id.edit_note_btn_pen).setSelected(toolType == ToolManager.ToolType.PEN);
        findViewById(R.id.edit_note_btn_eraser).setSelected(toolType == ToolManager.ToolType.ERASER);
        findViewById(R.id.edit_note_btn_selection).setSelected(toolType == ToolManager.ToolType.SELECTION);
    }

    public void releaseResources() {
        // Passing null clears the click and long-click listeners through the same loop that set
        // them.
        setToolbarItemsListener(null, null);
        getInkView().setOnTouchListener(null);
    }
}
