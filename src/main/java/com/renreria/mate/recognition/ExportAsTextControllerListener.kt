package com.renreria.mate.recognition

/** What the export-as-text screen is asked to do by its controller. */
interface ExportAsTextControllerListener {
    fun onExportRequested(text: String, mimeType: String)
    fun onCancel()
    fun onExportLanguageChangeRequested(currentSelection: String)
}
