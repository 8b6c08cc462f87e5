/*
 * Shows one of several library dialogs, chosen by a DialogType extra, in a window sized as a
 * fraction of the screen. A LibraryDialogController fills the LibraryDialogView and receives app
 * and device-communication bus events while the activity is started. It calls back through
 * LibraryDialogController.Listener to dismiss, to open links in a browser, or to run cloud login
 * through the base activity. Dismissal sets a result code that depends on the type, then finishes.
 */
package com.renreria.mate;

import static com.renreria.mate.controller.LibraryDialogController.DialogType.DATA_MIGRATION_REQUESTED;
import static com.renreria.mate.controller.LibraryDialogController.DialogType.WHATS_NEW;
import static com.renreria.mate.controller.LibraryDialogController.DialogType.WHATS_NEW_PROMO;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.controller.LibraryDialogController;
import com.renreria.mate.listener.AppRemoteOperationListener;
import com.renreria.mate.view.LibraryDialogView;

public class LibraryDialogActivity extends BaseActivity
        implements LibraryDialogController.Listener {
    /**
     * Serialized DialogType read in onCreate; a missing value makes onCreate throw.
     */
    static final String EXTRA_KEY_DIALOG_TYPE = "dialogType";
    /**
     * Optional boolean that overrides the default outside-touch dismissal worked out from the
     * type.
     */
    static final String EXTRA_KEY_DIALOG_CAN_DISMISS = "canDismissDialog";
    private LibraryDialogController dialogController;
    private LibraryDialogController.DialogType type;
    private boolean finishOnTouchOutside = true;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setOrientation();
        final Intent intent = getIntent();
        if (intent != null) {
            type = (LibraryDialogController.DialogType) intent.getSerializableExtra(EXTRA_KEY_DIALOG_TYPE);
            // By default the dialog is dismissible unless the type is WHATS_NEW,
            // DATA_MIGRATION_REQUESTED or WHATS_NEW_PROMO, and an explicit extra overrides that.
            // Example: WHATS_NEW without the extra gives false; with the extra set to true it
            // gives true.
            finishOnTouchOutside = intent.getBooleanExtra(EXTRA_KEY_DIALOG_CAN_DISMISS,
                    type != WHATS_NEW && type != DATA_MIGRATION_REQUESTED && type != WHATS_NEW_PROMO);
        }

        // Applied before the content is set. With no intent, the field keeps its initial true.
        this.setFinishOnTouchOutside(finishOnTouchOutside);
        setContentView(R.layout.activity_library_dialog);
        dialogController = new LibraryDialogController(
                (LibraryDialogView) findViewById(R.id.library_dialog_container),
                this);
        setupWindow();
        // A missing extra leaves type null and stops creation with an exception.
        if (type == null) {
            throw new RuntimeException("No type!!!");
        } else {
            dialogController.initializeDialog(type);
        }
    }

    @Override
    protected void initializeNotificationOverlay() {

    }

    @Override
    protected boolean isNoteTransferAllowed() {
        return true;
    }

    @Override
    protected int getNotificationOverlayFlags() {
        return 0;
    }

    @Override
    protected void onStart() {
        super.onStart();

        registerBusReceivers();
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterBusReceivers();
    }

    private void registerBusReceivers() {
        registerStickyEventBusListener(dialogController, EventBusProvider.getSparkCommunicationEventBus());
        registerEventBusListener(dialogController, EventBusProvider.getAppEventBus());
    }

    private void unregisterBusReceivers() {
        unregisterEventBusListener(dialogController, EventBusProvider.getSparkCommunicationEventBus());
        unregisterEventBusListener(dialogController, EventBusProvider.getAppEventBus());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        dialogController.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        dialogController.restoreState(savedInstanceState);
    }

    @Override
    public void onDialogDismissed() {
        // WHATS_NEW and DATA_MIGRATION_REQUESTED return their own codes, 3 and 4, which lets the
        // caller tell them apart. Every other type, WHATS_NEW_PROMO included, returns RESULT_OK.
        switch (type) {
            case WHATS_NEW:
                setResult(3);
                break;
            case DATA_MIGRATION_REQUESTED:
                setResult(4);
                break;
            default:
                setResult(RESULT_OK);
                break;
        }
        finish();
    }

    @Override
    public void onAccessoriesRequest() {
        final Uri uri = Uri.parse(getString(R.string.settings_accessories_url));
        followLink(uri);
    }

    private void followLink(final Uri uri) {
        final Intent browseIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(browseIntent);
    }

    @Override
    public void onBambooPaperRequest() {
        final Uri uri = Uri.parse(getString(R.string.settings_other_apps_bamboo_paper_url));
        followLink(uri);
    }

    @Override
    public void onInkSpaceLoginRequest(AppRemoteOperationListener onOperationCompleted) {
        super.performLogin(onOperationCompleted);
    }

    @Override
    public void subscribeForLogin(AppRemoteOperationListener onOperationCompleted) {
        super.subscribeForLogin(onOperationCompleted);
    }

    private void setupWindow() {
        TypedValue wValue = new TypedValue();
        // The width and height fractions are read as float dimen resources, with references
        // resolved.
        this.getResources().getValue(R.dimen.pair_new_device_dialog_width_percentage, wValue, true);
        float wPercentage = wValue.getFloat();

        TypedValue hValue = new TypedValue();
        this.getResources().getValue(R.dimen.pair_new_device_dialog_height_percentage, hValue, true);
        float hPercentage = hValue.getFloat();

        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel. Example: 1081 px × 0.5 =
        // 540.5, plus 0.5 gives 541.0, so the window is 541 px wide.
        int width = (int) (displayMetrics.widthPixels * wPercentage + 0.5f);
        int height = (int) (displayMetrics.heightPixels * hPercentage + 0.5f);
        this.getWindow().setLayout(width, height);
    }

    @Override
    public void onLoggedIn() {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (type != null) {
            // Back is ignored for WHATS_NEW and DATA_MIGRATION_REQUESTED and when type is null;
            // other types, WHATS_NEW_PROMO included, close normally.
            if (type != WHATS_NEW && type != DATA_MIGRATION_REQUESTED) {
                super.onBackPressed();
            }
        }
        // we are handling back, so don't do anything
    }
}
