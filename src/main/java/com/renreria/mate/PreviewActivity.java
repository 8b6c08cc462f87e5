/*
 * Runs the note preview screen. It exits at once when there is no current collection; otherwise it
 * works out the starting page index from saved state or launch extras and passes the views to a
 * PreviewController, which drives the screen. The controller calls back through
 * PreviewControllerListener to ask for the edit, split, template change, export-as-text, live
 * mode, ink-to-action and login flows. Most of these start child activities with request codes,
 * and onActivityResult sends their results back to the controller to change the template, refocus
 * a page or reset zoom.
 */
package com.renreria.mate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.renreria.mate.connectivity.SmartpadConnectivityState;
import com.renreria.mate.connectivity.SmartpadServiceState;
import com.renreria.mate.controller.LoginController;
import com.renreria.mate.controller.PreviewController;
import com.renreria.mate.dialog.ContextMenuManager;
import com.renreria.mate.dialog.LibraryDialogFragment;
import com.renreria.mate.enums.DialogType;
import com.renreria.mate.intent.IntentChooser;
import com.renreria.mate.listener.PreviewControllerListener;
import com.renreria.mate.model.InkToActionData;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.recognition.ExportAsTextActivity;
import com.renreria.mate.util.Activities;
import com.renreria.mate.util.ActivityHelper;
import com.renreria.mate.util.ExportUtils;
import com.renreria.mate.view.PreviewView;
import com.renreria.mate.view.bottomsheet.BottomSheetView;

import java.util.ArrayList;

public class PreviewActivity extends BaseActivity implements PreviewControllerListener, LibraryDialogFragment.LibraryDialogDismissListener {

    private static final boolean DEBUG = false;

    public static final String EXTRA_CURRENT_NOTE_POSITION = "currentNotePosition";
    public static final String EXTRA_ENTER_FROM_SEARCH = "enterFromSearch";
    public static final String EXTRA_CURRENT_NOTE_ID = "currentNoteId";
    public static final String EXTRA_ORIENTATION_CHANGED = "orientChanged";
    public static final String INK_TO_ACTION_ARGS = "inkToActionDataList";
    /**
     * This is a default shared preferences key, not an intent extra, even though its string
     * matches EXTRA_CURRENT_NOTE_POSITION; the live mode and precondition paths write it before
     * leaving the screen.
     */
    public static final String PREF_CURRENT_NOTE_POSITION = "currentNotePosition";

    private static final String STATE_KEY_ORIGINAL_ORIENTATION = "originalOrientation";

    /**
     * These codes tell onActivityResult which child returned. Only export-as-text and template
     * change have branches of their own; results for every other code are routed by boolean extras
     * in the returned intent.
     */
    private static final int REQUEST_CODE_EDIT_NOTE = 101;
    private static final int REQUEST_CODE_SPLIT_NOTE = 102;
    private static final int REQUEST_CODE_TEMPLATE_CHANGE = 103;
    private static final int REQUEST_CODE_EXPORT_AS_TEXT = 104;
    private static final int REQUEST_CODE_LIVE_MODE = 105;

    private LoginController loginController;
    private PreviewController previewController;
    private int originalOrientation;
    private SharedPreferences sharedPreferences;

    /**
     * This flag is set when the activity is recreated from saved state and cleared in onStop.
     */
    private boolean skipCurrentNoteUpdate;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview);
        // This calls the base implementation directly, so the override below, which records
        // originalOrientation, is not run here.
        super.setOrientation();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // With no current collection there is nothing to preview, so the method returns before
        // either controller is created.
        if (DatabaseManager.getInstance(this).getCurrentCollection() == null) {
            finish();
            return;
        }

        loginController = new LoginController(this, getSupportFragmentManager());

        int currentPageIndex = 0;
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when this key is absent, so a restored activity without it
            // starts on the first page.
            currentPageIndex = savedInstanceState.getInt("saveCurrentPage");
            skipCurrentNoteUpdate = true;
        } else  {
            final Intent intent = getIntent();
            if (intent != null) {
                final int currentNotePos = getIntent().getIntExtra(EXTRA_CURRENT_NOTE_POSITION, 0);
                boolean enterFromSearch = intent.getBooleanExtra(EXTRA_ENTER_FROM_SEARCH, false);
                // Outside search, the extra is a note position that the collection maps to a page
                // index. A null mapping calls finish(), but the method does not return there, so
                // the setup below still runs with index 0.
                if (!enterFromSearch) {
                    Integer tmp = DatabaseManager.getInstance(this).getCurrentCollection().getPosition(currentNotePos);
                    if (tmp != null) {
                        currentPageIndex = tmp;
                    } else {
                        finish();
                    }
                } else {
                    // Coming from search, the extra is used as the page index without any mapping.
                    currentPageIndex = currentNotePos;
                }
            }
        }

        final ContextMenuManager contextMenuManager = ContextMenuManager.newInstance(this);

        final PreviewView previewView = findViewById(R.id.view_preview);

        final BottomSheetView bottomSheetView = findViewById(R.id.bottom_sheet);
        final View previewContainer = findViewById(R.id.previewContainer);

        previewController = new PreviewController(
                this,
                this,
                previewView,
                previewContainer,
                bottomSheetView,
                this,
                this,
                currentPageIndex);

        // The context menu manager is attached before initViews runs.
        previewController.setContextMenuManager(contextMenuManager);
        previewController.initViews();
    }

    @Override
    public void onInkToActionRequested(ArrayList<InkToActionData> inkToActionDataList) {
        final Intent intent = new Intent(this, InkToActionActivity.class);
        final Bundle args = new Bundle();

        // The list travels as a Serializable extra under INK_TO_ACTION_ARGS. ArrayList itself is
        // Serializable, so its elements must be Serializable too.
        args.putSerializable(PreviewActivity.INK_TO_ACTION_ARGS, inkToActionDataList);
        intent.putExtras(args);

        startActivity(intent);
    }

    @Override
    public void initToolbarMenu(Toolbar toolbarView, int res) {
        // A null toolbar skips both the inflation and the controller's menu setup. The menu layout
        // is inflated straight into the toolbar because attachToRoot is true.
        if (toolbarView != null) {
            getLayoutInflater().inflate(res, toolbarView, true);
            previewController.initToolbarMenu();
        }
    }

    @Override
    protected void setOrientation() {
        // The assignment inside the call reads the currently requested orientation, stores it in
        // originalOrientation and applies the same value again.
        super.setRequestedOrientation(originalOrientation = super.getRequestedOrientation());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This falls back to SCREEN_ORIENTATION_UNSPECIFIED when the key is missing. The
        // controller restores its own state after the base class has restored the views.
        originalOrientation = savedInstanceState.getInt(STATE_KEY_ORIGINAL_ORIENTATION , ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        previewController.restoreState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        previewController.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        skipCurrentNoteUpdate = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The controller and the orientation are written before the base class saves the view
        // hierarchy. The key matches the one read in onRestoreInstanceState.
        previewController.saveState(outState);
        outState.putInt(STATE_KEY_ORIGINAL_ORIENTATION, originalOrientation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishActivity, so the RESULT_OK result and the pager adapter
        // unbinding happen on this path too.
        finishActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, and results without data, are ignored entirely, so zoom is not reset
        // in those cases.
        if (resultCode == Activity.RESULT_OK && data != null) {
            boolean duplicateToNewPage = data.getBooleanExtra("duplicateToNewPage", false);
            boolean splitNote = data.getBooleanExtra("splitNote", false);
            boolean liveModeNewPage = data.getBooleanExtra("liveModeNewPage", false);
            if (requestCode == REQUEST_CODE_EXPORT_AS_TEXT) {
                String exportedTypeFromResult = data.getStringExtra("mime_type");
                // Only a value equal to the HTML chooser type's MIME string selects HTML; any
                // other value maps to plain text.
                IntentChooser.ChooserMimeType exportedMimeType = exportedTypeFromResult.equals(IntentChooser.ChooserMimeType.MIME_TYPE_TEXT_HTML.getMimeType()) ? IntentChooser.ChooserMimeType.MIME_TYPE_TEXT_HTML : IntentChooser.ChooserMimeType.MIME_TYPE_TEXT_PLAIN;
                previewController.setExportType(exportedMimeType.getMimeType());
                ExportUtils.showShareDialogOnTextExport(this, ExportUtils.getExportExtras(getResources(), null), data.getStringExtra("exported_text"));
            } else if (requestCode == REQUEST_CODE_TEMPLATE_CHANGE) {
                String templateId = data.getStringExtra("TEMPLATE_ID");
                previewController.changeTemplate(templateId);
            } else if (duplicateToNewPage) {
                previewController.resetPageZoom();
                previewController.focusLastPage();
            } else if (liveModeNewPage) {
                previewController.resetPageZoom();
                previewController.focusLastPage();
            } else if (splitNote) {
                // A split result with no position extra passes -1 to focusPage.
                int currentPosition = data.getIntExtra("currentNotePos", -1);
                previewController.resetPageZoom();
                previewController.focusPage(currentPosition);
            } else {
                previewController.resetPageZoom();
            }
        }
    }

    @Override
    public void finishActivity() {
        // The result is set and the collection's pager adapter is unbound before finish() is
        // called.
        setResult(Activity.RESULT_OK);
        DatabaseManager.getInstance(this).getCurrentCollection().unbindPagerAdapter();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNoteEditRequested(int currentNotePos) {
        final Intent intent = new Intent(this, EditNoteActivity.class);
        intent.putExtra("currentNotePos", currentNotePos);
        handleNoteActionRequest(intent, REQUEST_CODE_EDIT_NOTE);
    }

    @Override
    public void onNoteSplitRequested(int currentNotePos) {
        final Intent intent = new Intent(this, SplitNoteActivity.class);
        intent.putExtra("currentNotePos", currentNotePos);
        handleNoteActionRequest(intent, REQUEST_CODE_SPLIT_NOTE);
    }

    @Override
    public void onTemplateChangeRequested(String id) {
        final Intent intent = ActivityHelper.intentTo(Activities.TemplateManager.INSTANCE);
        intent.putExtra("CHANGE_TEMPLATE", id);
        startActivityForResult(intent, REQUEST_CODE_TEMPLATE_CHANGE, null);
    }

    @Override
    public void onNoteOpenInLiveModeRequested(int currentNotePos) {
        // A null precondition value counts as not satisfied, so the user is sent to the
        // precondition screen with "LiveMode" as the navigation target.
        if (SmartpadConnectivityState.INSTANCE.getAreSmartpadPreconditionsSatisfied().getValue() == null
                || !SmartpadConnectivityState.INSTANCE.getAreSmartpadPreconditionsSatisfied().getValue()) {
            startPreconditionActivity("LiveMode", currentNotePos);
        } else {
            // Comparing against Boolean.TRUE means a null transfer state counts as no transfer in
            // progress.
            startActivityLiveMode(
                    SmartpadServiceState.INSTANCE.isTransferringFiles().getValue() == Boolean.TRUE,
                    currentNotePos
            );
        }
    }

    private void startPreconditionActivity(String activityName, int positionInCollection) {
        final Intent preconditionsIntent =
                ActivityHelper.intentTo(Activities.ConnectivityPreconditions.INSTANCE);
        preconditionsIntent.putExtra("extraNavigateTo", activityName);
        // The note position is stored in preferences rather than as an intent extra. apply()
        // writes it asynchronously before the precondition screen starts.
        sharedPreferences.edit().putInt(PREF_CURRENT_NOTE_POSITION, positionInCollection).apply();
        startActivity(preconditionsIntent);

    }

    private void startActivityLiveMode(boolean isFileTransferActive, int positionInCollection) {
        if (!isFileTransferActive) {
            // Live mode gets no position extra; the position goes into preferences right after the
            // launch call. While a file transfer is active, only the sync dialog is shown and
            // nothing is stored.
            handleNoteActionRequest(new Intent(this, LiveModeActivity.class), REQUEST_CODE_LIVE_MODE);
            sharedPreferences.edit().putInt(PREF_CURRENT_NOTE_POSITION, positionInCollection).apply();
        } else {
            showSyncInProgressDialog();
        }
    }

    private void showSyncInProgressDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.live_mode_alert_sync_title)
                .setMessage(R.string.live_mode_alert_sync_description)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void handleNoteActionRequest(final Intent intent, final int requestCode) {
        startActivityForResult(intent, requestCode, null);
        // Passing zero for both animations removes the transition for every child started through
        // this helper: edit, split, live mode and export.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onLibraryDialogDismissed(DialogType dialogType) {
        //Do nothing.
    }

    @Override
    public void onExportAsTextRequested(Bundle args) {
        // The caller's bundle is copied into the intent as extras, and the export type and text
        // come back through onActivityResult.
        Intent exportIntent = new Intent(this, ExportAsTextActivity.class);
        exportIntent.putExtras(args);
        handleNoteActionRequest(exportIntent, REQUEST_CODE_EXPORT_AS_TEXT);
    }

    @Override
    public void onInkSpaceLoginRequested() {
        // Showing the login dialog is handed entirely to the LoginController built in onCreate.
        loginController.showInkSpaceLoginDialog();
    }
}
