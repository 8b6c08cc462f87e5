package com.renreria.cloud.inkservice

import com.renreria.cloud.config.Configuration

/**
 * Subclasses perform the actual requests. This base only exposes the configured URLs and the
 * shared header and query names.
 */
internal abstract class InkNetworkClient(private val configuration: Configuration) {

    /**
     * Read from the configuration on every access instead of being stored.
     */
    val textSearchUrl: String
        get(){
            return configuration.textSearchUrl
        }

    /**
     * Backed by the configuration's textRecognitionUrl, despite the property name.
     */
    val handwritingUrl: String
        get(){
            return configuration.textRecognitionUrl
        }

    /** Checks if the given *serviceType* is available.
     *
     * @param serviceType The type of service for which the *serviceAvailableListener* listens for an
     * availability change.
     * @param serviceAvailableListener The listener which gets invoked if the service has changed its
     * availability.
     */
    internal abstract fun isServiceAvailable(serviceType: ServiceType,
                                             serviceAvailableListener: ServiceAvailableListener)

    /** Calls the Text Search service to fetch the list of recognized written discourse.
     *
     * @param jwt The json web token of the user that requests the recognized list.
     * @param query The query which is used to fetch the list of notes which mach to the query.
     * @param searchForListener The listener that informs about all states and errors which occur
     * during searching for the given search query.
     */
    internal abstract fun requestSearchForText(jwt: String, query: String, searchForListener: InkServiceResponseListener)

    /** Calls the Text Recognition service to retrieve the recognized text of the discourse.
     *
     * @param jwt The json web token of the user that requests the recognized list.
     * @param language The language in string representation which shall be used by the text recognition.
     * @param documentIds The document identifiers which shall be used by the text recognition service.
     * @param type The type of format which shall be returned.
     * @param onRequestTextListener The listener which gets informed by the text recognition.
     */
    internal abstract fun requestTextRecognition(jwt: String, language: String, documentIds: List<String>, type: String,
                                                 onRequestTextListener: InkServiceResponseListener)

    companion object {

        val TAG = InkNetworkClient::class.java.simpleName

        var DEBUG_REQUEST_DELIMITER = "---------------------------------------"

        var TEXT_RECOGNITION_HEADER_ACCESS_TOKEN_KEY = "Authorization"
        // Copied once when the companion is initialized. Reassigning the recognition key later
        // does not change the search key.
        var TEXT_SEARCH_HEADER_ACCESS_TOKEN_KEY = TEXT_RECOGNITION_HEADER_ACCESS_TOKEN_KEY
        var TEXT_SEARCH_QUERY = "searchStr"
        // Ends with a space so that appending the token gives "Bearer <token>".
        var AUTHORIZATION_BEARER = "Bearer "

        var TEXT_REC_STATUS_QUERY = "hwr-status"
        var SEARCH_TEXT_STATUS_QUERY = "textsearch-status"

        // Fixed at false and separate from InkLogger.isDebugMode.
        val DEBUG = false
    }
}
