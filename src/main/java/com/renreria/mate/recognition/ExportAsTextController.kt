/*
 * Drives the export-as-text view. On construction it shows the current language and then either
 * joins the notes' locally recognized texts or, when online, asks the cloud service to export the
 * notes by id. A single RequestRunnable is built once and reused: each fetch swaps in the current
 * language key before running it. Its callback stores the text and MIME type on the controller and
 * renders the result into the view. Clicks become listener calls, and refreshExportLanguage reruns
 * the same fetch path with a new language.
 */
package com.renreria.mate.recognition

import android.content.Context
import android.view.View
import android.widget.TextView
import com.renreria.mate.R
import com.renreria.mate.cloud.CloudService
import com.renreria.mate.cloud.CloudServiceProvider
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.view.CustomDialog

class ExportAsTextController(exportAsTextView: ExportAsTextView, listener: ExportAsTextControllerListener, notes: List<Note>) : ExportAsTextBase(exportAsTextView, listener, notes) {

    override val context: Context = exportAsTextView.context

    /**
     * The language key is mutable but the ids are fixed at construction.
     */
    inner class RequestRunnable(private val cloudService: CloudService, private var languageKey: String, private var ids: List<String>) : Runnable {

        fun changeLanguage(language: String) {
            languageKey = language
        }

        /**
         * The request is invoked directly by requestText rather than posted to a thread. The
         * callbacks write the controller's fields and the view.
         */
        override fun run() {
            cloudService.requestExportAsText(languageKey, ids, object : CloudService.ExportAsTextListener {
                override fun onExportAsTextSuccess(recognizedText: String, mimeType: String) {
                    this@ExportAsTextController.recognizedText = recognizedText
                    this@ExportAsTextController.mimeType = mimeType
                    // Only the exact type "text/html" is shown as rich text. The local path's
                    // "text" or any other type is shown as plain text.
                    if (mimeType == "text/html")
                        this@ExportAsTextController.exportAsTextView.recognizedRichText = recognizedText
                    else
                        this@ExportAsTextController.exportAsTextView.recognizedText = recognizedText
                    setRequestHandled()
                }

                // Failure never calls setRequestHandled. It only shows the error text and disables
                // the export button.
                override fun onFailure(error: Throwable) {
                    this@ExportAsTextController.exportAsTextView.setErrorText(R.string.on_boarding_retry_pairing_dialog_description)
                    val exportButton = this@ExportAsTextController.exportAsTextView.findViewById<TextView>(R.id.export_as_text_export_button)
                    exportButton.isEnabled = false
                }
            })
        }

    }

    private val service by lazy { CloudServiceProvider.getCloudService(context) }

    /**
     * This must stay declared above the init block, because Kotlin runs initializers in order and
     * init already calls requestText through this property.
     */
    override val request = RequestRunnable(service, language.key, notes.mapNotNull { it?.nimbusId })


    init {
        setShowDialogOnError(true)

        refreshExportLanguageAndRequestText()
    }


    /**
     * Cancel is posted to the view's queue, so it runs after hideProgress on this pass.
     */
    override fun onRepeatableError() {
        exportAsTextView.post { listener.onCancel() }
        exportAsTextView.hideProgress()
    }


    override fun onClick(v: View) {

        when (v.id) {
            R.id.btn_close -> {
                listener.onCancel()
            }
            R.id.export_as_text_language_container -> {
                // Offline, the language screen is not opened and an alert is shown instead.
                if (CloudServiceProvider.getCloudService(context).isOnline) {
                    listener.onExportLanguageChangeRequested(language.key)
                } else {
                    CustomDialog.showAlertDialog(context, R.string.settings_no_internet_dialog_title, R.string.settings_no_internet_dialog_message)
                }
            }
            R.id.export_as_text_export_button -> {
                // This exports whatever was stored last, either from the local join or from the
                // latest successful cloud response.
                listener.onExportRequested(recognizedText, mimeType)
            }
        }
    }


    override fun refreshExportLanguage(languageKey: String?) {
        language = getExportLanguage(languageKey)
        refreshExportLanguageAndRequestText()
    }

    override fun close() {
        dispose()
    }

    private fun refreshExportLanguageAndRequestText() {
        exportAsTextView.language = language.displayedName
        // Local text wins, and notes without it are skipped. For example, texts "a", null and "c"
        // give "a", a line separator, then "c", with no cloud request. The language is then only
        // displayed.
        val recognizedTexts = notes.mapNotNull { it?.recognizedText }
        if (recognizedTexts.isNotEmpty()) {
            recognizedText = recognizedTexts.joinToString(separator = System.lineSeparator())
            mimeType = "text"
            exportAsTextView.recognizedText = recognizedTexts.joinToString(separator = System.lineSeparator())
        } else {
            if (CloudServiceProvider.getCloudService(context).isOnline) {
                requestText()
                showProgress()
            } else {
                CustomDialog.showAlertDialog(context, R.string.export_as_text_no_internet_dialog_title, R.string.export_as_text_no_internet_dialog_message)
            }
        }
    }


    private fun requestText() {
        // The key is set first, so the request uses the newly chosen language rather than the one
        // captured when the runnable was built.
        request.changeLanguage(language.key)
        request.run()
        showProgress()
    }

    private fun showProgress() {
        exportAsTextView.showProgress()
    }


}
