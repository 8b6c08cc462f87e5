package com.renreria.cloud.inkservice

/** Interface that provides all services involving the Ink Cloud Service.
 *
 * Mainly for Handwriting Recognition and Text Search here.
 */
interface InkServiceManager {

    /** Recognize text from the handwriting of all notes within a Renreria Cloud hierarchy.
     *
     * Each note will be processed and treated separately.
     *
     * @param languageKey The language used for the text recognition.
     * @param documentIds The Renreria Cloud Document Identifiers to perform the text recognition upon.
     * @param format The format of the recognized text.
     * @param recognitionListener The listener which receives the recognition result or an error.
     */
    fun recognizeText(languageKey: Language, documentIds: List<String>, format: TextFormat,
                      recognitionListener: TextRecognitionListener)

    /** Recognize text from the handwriting of a single note.
     *
     * @param languageKey The language used for the text recognition.
     * @param documentId The Renreria Cloud Document Identifier to perform the text recognition upon.
     * @param format The format of the recognized text.
     * @param recognitionListener The listener which receives the recognition result or an error.
     */
    fun recognizeText(languageKey: Language, documentId: String, format: TextFormat, recognitionListener: TextRecognitionListener)

    /** Search for authored text among the user's notes.
     *
     * @param query The term that shall be used for a full text search.
     * @param textListener Use this listener for the search results of the text query.
     * @see TextSearchListener
     */
    fun searchFor(query: String, textListener: TextSearchListener)

    /**
     * The Handwriting result formats.
     */
    enum class TextFormat(private val value: String) {
        // The string is the value sent to the service, so RICH goes out as "html", not "rich".
        FORMATLESS("formatless"), RICH("html");

        // Callers pass toString() straight into the request, so changing it changes what the
        // service receives.
        override fun toString(): String {
            return value
        }
    }

    /**
     * The supported languages for text recognition.
     */
    enum class Language(private val value: String) {
        /**
         * Each constant carries the locale code that is sent as the recognition language.
         */
        ENGLISH("en_US"),
        GERMAN("de_DE"),
        SPANISH("es_ES"),
        FRENCH("fr_FR"),
        ITALIAN("it_IT"),
        JAPANESE("ja_JP"),
        KOREAN("ko_KR"),
        DUTCH("nl_NL"),
        POLAND("pl_PL"),
        RUSSIAN("ru_RU"),
        PORTUGUESE("pt_PT"),
        CHINESE_TRADITIONAL("zh_TW"),
        CHINESE_SIMPLIFIED("zh_CN");

        /**
         * Returns the locale code rather than the constant name, for example "de_DE" for GERMAN.
         */
        override fun toString(): String {
            return value
        }
    }

}
