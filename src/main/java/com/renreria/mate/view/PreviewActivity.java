/*
 * Hosts the preview screen. onCreate picks the page from saved state or the launch intent and
 * gives a PreviewController the PreviewView, this activity as listener and a single-thread
 * executor. Between onStart and onStop the controller is subscribed to the app and Spark buses.
 * Edit and split requests start child activities for a result, and their results go back to the
 * controller unless the activity was just recreated. Below Lollipop, the layout inflater is
 * replaced by one whose context is a ContextWrapperEdgeEffect.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;

import com.renreria.mate.BaseActivity;
import com.renreria.mate.EditNoteActivity;
import com.renreria.mate.R;
import com.renreria.mate.SplitActivity;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.controller.PreviewController;
import com.renreria.mate.listener.PreviewControllerListener;
import com.renreria.mate.util.ContextWrapperEdgeEffect;
import com.renreria.mate.util.ExportUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewActivity extends BaseActivity implements PreviewControllerListener {

    private static final boolean DEBUG = false;

    public static final String EXTRA_CURRENT_NOTE = "currentNote";
    public static final String EXTRA_UPDATE_IN_VECTOR_DATA = "updateInVectorData";

    private static final int REQUEST_CODE_EDIT_NOTE = 0x65;
    private static final int REQUEST_CODE_SPLIT_NOTE = 0x66;

    private PreviewController previewController;
    /**
     * Set when the activity is recreated from saved state; while set, the next activity result
     * does not update the controller. It is cleared after any result and in onStop.
     */
    private boolean skipCurrentNoteUpdate;

    private LayoutInflater layoutInflater;
    /**
     * One background thread used by the controller; it is shut down in finishActivity and in
     * onDestroy.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview);

        int currentPage;

        if(savedInstanceState != null){
            currentPage = savedInstanceState.getInt("saveCurrentPage");
            // Recreated, for example after rotation: the export dialog is shown again and the page
            // comes from the bundle, defaulting to 0.
            ExportUtils.showExportDialogOnOrientationChange(this);
            skipCurrentNoteUpdate = true;
        } else{
            currentPage = getIntent().getIntExtra(EXTRA_CURRENT_NOTE,0);
        }

        PreviewView previewView = (PreviewView) findViewById(R.id.view_preview);
        previewController = new PreviewController(previewView, this, executorService, currentPage);
        previewController.initListeners();
    }

    /**
     * Created once on first request and cached; it clones the default inflater with a
     * ContextWrapperEdgeEffect as its context.
     */
    private LayoutInflater getContextWrapperLayoutInflater() {
        if (layoutInflater == null) {
            LayoutInflater base = (LayoutInflater) super.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater = base.cloneInContext(new ContextWrapperEdgeEffect(this));
        }
        return layoutInflater;
    }

    /**
     * Resolves the edgeEffectColor theme attribute. A resource reference is loaded as a color, and
     * otherwise the raw data value is used. If the theme lacks the attribute, nothing changes.
     */
    private void setEdgeEffectColor(ContextWrapperEdgeEffect contextWrapper) {
        TypedValue tv = new TypedValue();
        if (this.getTheme().resolveAttribute(R.attr.edgeEffectColor, tv, true)) {
            int color;
            if (tv.resourceId > 0) {
                color = getResources().getColor(tv.resourceId);
            } else {
                color = tv.data;
            }
            contextWrapper.setEdgeEffectColor(color);
        }
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        // Only an inflater that already exists can be recolored; before its creation there is
        // nothing to update.
        if (layoutInflater != null) {
            setEdgeEffectColor((ContextWrapperEdgeEffect) layoutInflater.getContext());
        }
    }

    @Override
    public Object getSystemService(@NonNull String name) {
        // The wrapped inflater is returned only below Lollipop and only for the inflater service;
        // every other request uses the default lookup.
        return !(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || !Context.LAYOUT_INFLATER_SERVICE.equals(name) ? super.getSystemService(name) : getContextWrapperLayoutInflater();
    }

    @Override
    protected boolean isNoteTransferAllowed() {
        return true;
    }

    @Override
    public void initToolbarMenu(Toolbar toolbar, int toolbarMenuLayout) {
        if (toolbar != null) {
            getLayoutInflater().inflate(toolbarMenuLayout, toolbar, true);
            previewController.initToolbarMenu();
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after the framework has restored view state, and then lets the controller restore
        // its own.
        previewController.restoreState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBusReceivers();
    }

    private void registerBusReceivers() {
        registerStickyEventBusListener(previewController, appEventBus);
        registerEventBusListener(previewController, EventBusProvider.getSparkCommunicationEventBus());
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBusReceivers();

        // Cleared here so the skip covers only results that arrive right after recreation.
        skipCurrentNoteUpdate = false;
    }

    private void unregisterBusReceivers() {
        unregisterEventBusListener(previewController, appEventBus);
        unregisterEventBusListener(previewController, EventBusProvider.getSparkCommunicationEventBus());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        previewController.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // -1 is Activity.RESULT_OK.
        setResult(-1);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(!skipCurrentNoteUpdate){
            // A missing data intent yields note ID -1 or a null ID array.
            if (requestCode == REQUEST_CODE_EDIT_NOTE && resultCode == -1) {
                previewController.checkEditedNoteSyncStatus(data != null ? data.getLongExtra(EXTRA_CURRENT_NOTE, -1): -1);
            } else if (requestCode == REQUEST_CODE_SPLIT_NOTE && resultCode == -1) {
                previewController.checkSplitedNotes(data != null ? data.getLongArrayExtra("splitNotesIds") : null);
            }
            // Runs for every result code, including cancelled ones, as long as no skip is in
            // effect.
            previewController.checkNewlyAddedNotes();
        }

        skipCurrentNoteUpdate = false;
    }

    @Override
    public void finishActivity() {
        setResult(-1);
        // Shutting down again in onDestroy has no further effect on an executor that is already
        // shut down.
        executorService.shutdown();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executorService.shutdown();
    }

    @Override
    public void onNoteEditRequested(long selectedNoteId) {
        handleNoteActionRequest(REQUEST_CODE_EDIT_NOTE, selectedNoteId, EditNoteActivity.class);

    }

    @Override
    public void onNoteSplitRequested(long noteId) {
        handleNoteActionRequest(REQUEST_CODE_SPLIT_NOTE, noteId, SplitActivity.class);
    }

    /**
     * Sends the note ID under EXTRA_CURRENT_NOTE with the request code, so onActivityResult can
     * route the result; overridePendingTransition(0, 0) removes the transition animation.
     */
    private void handleNoteActionRequest(int requestCode, long noteId, Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        intent.putExtra(EXTRA_CURRENT_NOTE, noteId);
        startActivityForResult(intent, requestCode, null);

        overridePendingTransition(0, 0);
    }
}
