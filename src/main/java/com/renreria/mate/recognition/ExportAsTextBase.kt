package com.renreria.mate.recognition

import android.view.View
import com.renreria.mate.cloud.hwr.HWRLanguage
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.controller.HWRRequestController

/**
 * The export-as-text controllers' common part: the notes, the view, the chosen language and the
 * recognised text with its MIME type; requests are retried as HWRRequestController does.
 */
abstract class ExportAsTextBase(
        protected val exportAsTextView: ExportAsTextView,
        protected val listener: ExportAsTextControllerListener,
        protected val notes: List<Note?>
) : HWRRequestController(), View.OnClickListener {

    private var selectedLanguage: HWRLanguage? = null

    /** The account's export language until one is picked; read first after construction, as it needs the context. */
    protected var language: HWRLanguage
        get() = selectedLanguage ?: getExportLanguage(null).also { selectedLanguage = it }
        set(value) {
            selectedLanguage = value
        }

    protected var recognizedText: String = ""
    protected var mimeType: String = ""

    abstract fun refreshExportLanguage(languageKey: String?)

    abstract fun close()
}
