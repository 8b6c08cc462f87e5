/*
 * Screen that turns a list of note ids from its launching intent into exported text and hands it
 * back to the caller as an activity result. The activity builds the view, routes its clicks to an
 * ExportAsTextController, and subscribes that controller to the app event bus while started. The
 * controller answers through listener callbacks: RESULT_OK with the text and MIME type,
 * RESULT_CANCELED, or RESULT_ERROR, each followed by finish. Changing the export language goes
 * through SettingsActivity, and its result is passed back to the controller.
 */
package com.renreria.mate;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.controller.ExportAsTextController;
import com.renreria.mate.listener.ExportAsTextControllerListener;
import com.renreria.mate.view.ExportAsTextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ExportAsTextActivity extends BaseActivity implements ExportAsTextControllerListener {
    private static final boolean DEBUG = false;

    private static final int REQUEST_CODE_SETTINGS = 101;

    /**
     * Result code for a missing note list, offset from RESULT_FIRST_USER so it cannot clash with
     * the platform's OK and canceled codes.
     */
    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;
    public static final String EXTRA_NOTE_SYNC_IDS = "note_ids";
    public static final String EXTRA_MIME_TYPE = "mime_type";
    public static final String EXTRA_EXPORTED_TEXT = "exported_text";

    private ExportAsTextController exportAsTextController;
    private ExportAsTextView exportAsTextView;

    /**
     * True for an instance that has just been created; cleared just before settings is launched,
     * so a settings result is applied only if this same instance is still alive.
     */
    private boolean recreated;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_export_as_text);
        super.setOrientation();

        this.recreated = true;
        ArrayList<String> pageIds = getIntent().getStringArrayListExtra(EXTRA_NOTE_SYNC_IDS);
        // Only a null extra is rejected; an empty list passes on to the controller. In the error
        // case neither the view nor the controller is created.
        if (!checkNoteIds(pageIds)) {
            onInvalidNoteList();
        } else {
            exportAsTextView = (ExportAsTextView) findViewById(R.id.export_as_text_container);
            exportAsTextController = new ExportAsTextController(exportAsTextView, this, pageIds);
            exportAsTextView.delegateClickHandling(exportAsTextController);

            registerBusEventReceivers();
        }
    }

    private boolean checkNoteIds(ArrayList<String> noteIds) {
        boolean ok = true;

        if (noteIds == null) {
            ok = false;
        }

        return ok;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SETTINGS:
                    // If the activity was destroyed and recreated while settings was open,
                    // onCreate set recreated back to true and the returned language is dropped.
                    // Example: a change is requested, recreated becomes false, settings returns
                    // OK, and the language is forwarded; with a recreation in between, the flag is
                    // true again and nothing is forwarded.
                    if (!this.recreated) {
                        String language = data.getStringExtra("selectedLanguage");
                        this.exportAsTextController.refreshExportLanguage(language);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean isNoteTransferAllowed() {
        return true;
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        registerBusEventReceivers();
    }

    private void registerBusEventReceivers() {
        EventBus eventBus = EventBusProvider.getAppEventBus();
        registerEventBusListener(this.exportAsTextController, eventBus);
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterBusEventReceivers();
    }

    private void unregisterBusEventReceivers() {
        EventBus eventBus = EventBusProvider.getAppEventBus();
        unregisterEventBusListener(this.exportAsTextController, eventBus);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onBackPressed() {
        // The controller gets the first chance to consume back; only when it declines does the
        // screen close as canceled.
        if (!this.exportAsTextController.onBackPressed()) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    public void onInvalidNoteList() {
        setResult(RESULT_ERROR);
        finish();
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onExportRequested(String text, String mimeType) {
        Intent data = new Intent();

        data.putExtra(EXTRA_EXPORTED_TEXT, text);
        data.putExtra(EXTRA_MIME_TYPE, mimeType);

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onExportLanguageChangeRequested(String currentSelection) {
        this.recreated = false;

        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("settings_section", "settings_export_language");
        Bundle extras = new Bundle();
        // Asks the settings fragment to persist the choice and preselect the current language;
        // selectedLanguage is also the key read back in onActivityResult.
        extras.putBoolean("persistLanguageSelection", true);
        extras.putString("selectedLanguage", currentSelection);
        intent.putExtra("settings_fragment_extras", extras);
        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    @Override
    public void finish() {
        super.finish();

        // Zero animations make every finish, whether after export, cancel or error, close without
        // a transition.
        overridePendingTransition(0, 0);
    }
}
