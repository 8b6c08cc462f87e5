/*
 * Hosts the export-as-text screen. It reads note ids from the launching intent, loads each note
 * through DatabaseManager, and passes the notes and the view to an ExportAsTextController, which
 * then receives the view's clicks. The controller reports back through the listener callbacks:
 * cancel, export and an empty id list each set a result code and finish, and export also returns
 * the text and MIME type as extras. A language change opens the settings screen for a result, and
 * the key that comes back is passed into the controller.
 */
package com.renreria.mate.recognition

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import com.renreria.mate.BaseActivity
import com.renreria.mate.R
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.util.Activities
import com.renreria.mate.util.ActivityHelper

class ExportAsTextActivity : BaseActivity(), ExportAsTextControllerListener {

    /**
     * Resolved lazily, so it must not be read before setContentView has run in onCreate.
     */
    private val exportAsTextView by lazy { findViewById<ExportAsTextView>(R.id.export_as_text_container) }

    private val sharedPrefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    /**
     * This is only assigned when the id list is non-empty, which is why finish checks
     * isInitialized before closing it.
     */
    private lateinit var exportAsTextController: ExportAsTextBase


    companion object {
        private val DEBUG = false

        /**
         * onActivityResult ignores any result that does not carry this code.
         */
        private const val REQUEST_CODE_SETTINGS = 101

        const val EXTRA_NOTE_IDS = "note_ids"
        const val EXTRA_EXPORTED_TEXT = "exported_text"
        const val EXTRA_MIME_TYPE = "mime_type"
        /**
         * The value 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell
         * a bad note list apart from a user cancel.
         */
        const val RESULT_ERROR = 2
        const val EXTRA_KEY_PERSIST_SELECTION = "persistLanguageSelection"
        const val EXTRA_KEY_SELECTED_LANGUAGE = "selectedLanguage"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export_as_text)
        setOrientation()

        val noteIds = intent.getStringArrayListExtra(EXTRA_NOTE_IDS)

        // A missing extra counts the same as an empty list.
        if (noteIds.isNullOrEmpty()) {
            onInvalidNoteList()
        } else {
            val instance = DatabaseManager.getInstance(this)
            // There is one database lookup per id, and the notes keep the order of the intent's
            // list.
            val notes = noteIds.map { instance.findNoteById(it) }
            exportAsTextController = ExportAsTextController(exportAsTextView, this, notes)
            exportAsTextView.delegateClickHandling(exportAsTextController)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SETTINGS) {
            // A null data intent leaves the current export language unchanged.
            intent?.apply {
                exportAsTextController.refreshExportLanguage(getStringExtra(EXTRA_KEY_SELECTED_LANGUAGE))
            }
        }
    }


    override fun onCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onExportRequested(text: String, mimeType: String) {
        val intent = Intent().apply {
            putExtra(ExportAsTextActivity.EXTRA_EXPORTED_TEXT, text)
            putExtra(ExportAsTextActivity.EXTRA_MIME_TYPE, mimeType)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }


    override fun onExportLanguageChangeRequested(currentSelection: String) {

        // A language chosen from here is not persisted
        sharedPrefs.edit().putBoolean(EXTRA_KEY_PERSIST_SELECTION, false).apply()

        val bundle = Bundle().apply {
            putString(EXTRA_KEY_SELECTED_LANGUAGE, currentSelection)
        }

        // The current selection goes inside a nested bundle, so the settings screen opens on the
        // export-language section already showing it.
        val settingsIntent = ActivityHelper.intentTo(Activities.Settings).apply {
            putExtra("settings_section", "settings_export_language")
            putExtra("settings_fragment_extras", bundle)
        }
        startActivityForResult(settingsIntent, REQUEST_CODE_SETTINGS)
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)

    }

    /**
     * The controller is closed before super.finish. The zero transition afterwards suppresses the
     * exit animation on every finish path.
     */
    override fun finish() {
        if (::exportAsTextController.isInitialized) {
            exportAsTextController.close()
        }
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun onInvalidNoteList() {
        setResult(RESULT_ERROR)
        finish()
    }

}
