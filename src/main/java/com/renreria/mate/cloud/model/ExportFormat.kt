/*
 * Closed set of export formats, each a singleton object that carries its lowercase token in name,
 * so a when over ExportFormat can be exhaustive without an else branch.
 */
package com.renreria.mate.cloud.model

sealed class ExportFormat constructor(val name: String) {

    companion object {
        private const val FORMAT_DOC = "doc"
        private const val FORMAT_TEXT = "text"
        private const val FORMAT_JPG = "jpg"
        private const val FORMAT_PNG = "png"
        private const val FORMAT_PDF = "pdf"
        private const val FORMAT_SVG = "svg"
        private const val FORMAT_WILL = "will"
        private const val FORMAT_MP4 = "mp4"
        private const val FORMAT_NER = "ner"
        private const val FORMAT_PPTX = "pptx"
    }

    object Doc : ExportFormat(FORMAT_DOC)
    object Text : ExportFormat(FORMAT_TEXT)
    object Jpg : ExportFormat(FORMAT_JPG)
    object Png : ExportFormat(FORMAT_PNG)
    object Pdf : ExportFormat(FORMAT_PDF)
    object Svg : ExportFormat(FORMAT_SVG)
    object Will : ExportFormat(FORMAT_WILL)
    /**
     * From here down, the object names and their tokens differ: Video carries "mp4" and Semantic
     * carries "ner".
     */
    object Video : ExportFormat(FORMAT_MP4)
    object Semantic : ExportFormat(FORMAT_NER)
    object Pptx : ExportFormat(FORMAT_PPTX)

}
