/*
 * Serves search and recognition requests by checking the active user, then the right the request
 * needs, then asking the network client whether the service is available, and only then sending
 * the real request. Failures at any of these stages reach the caller through the same onError
 * method of its listener. Raw string responses are adapted to the public listeners: recognition
 * text is passed through unchanged, while search responses are parsed from JSON into a map of
 * document identifier to text.
 */
package com.renreria.cloud.inkservice

import com.renreria.cloud.authentication.UserManager
import com.renreria.cloud.authentication.RenreriaUser.Right
import com.renreria.cloud.config.Configuration
import com.renreria.cloud.inkservice.InkServiceManager.Language
import com.renreria.cloud.inkservice.InkServiceManager.TextFormat
import org.json.JSONArray
import org.json.JSONException

/** The class which manages the requests of all Ink service features.
 *
 * Such as text recognition and text search.
 *
 * @param userManager An implementation of the UserManager that allows to retrieve a user for accessing
 * Renreria Cloud RESTful APIs.
 */
internal class InkServiceManagerImpl(
        private val userManager: UserManager,
        configuration: Configuration
) : InkServiceManager {

    /**
     * One client per manager instance, used by both search and recognition.
     */
    private val networkClient: InkNetworkClient = OkHttpInkNetworkClient(configuration)

    init {
        // InkLogger is a singleton, so every new manager overwrites the debug flag for all code
        // that logs through it, and the last constructed instance decides.
        InkLogger.isDebugMode = configuration.enabledInkServiceManagerDebugMode()
    }

    override fun searchFor(query: String, textListener: TextSearchListener) {
        val currentUser = userManager.activeUser

        // The checks run in a fixed order: a missing user is reported as NO_ACTIVE_USER before any
        // right is looked at, and each failure returns before any network call.
        if (!userManager.hasActiveUser()) {
            textListener.onError(ServiceErrorListener.Error.NO_ACTIVE_USER)
            return
        }

        if (!currentUser.hasRight(Right.SEARCH_TEXT)) {
            textListener.onError(ServiceErrorListener.Error.NO_RIGHT)
            return
        }

        // The token is read once here and captured by the callback below, so the later request
        // uses the token of the user at the time of this call.
        val jwt = currentUser.jsonWebToken!!

        // The search is sent only from inside the availability callback; if the check reports
        // false, the caller gets SERVICE_UNAVAILABLE and no search is made.
        networkClient.isServiceAvailable(ServiceType.SEARCH_TEXT, object : ServiceAvailableListener {
            override fun onResult(success: Boolean) {
                if (!success) {
                    textListener.onError(ServiceErrorListener.Error.SERVICE_UNAVAILABLE)
                } else {
                    networkClient.requestSearchForText(jwt, query, getSearchForListener(query, textListener))
                }
            }
        })
    }

    /**
     * Wraps the single document identifier into a list and recognizes the text of that document.
     */
    override fun recognizeText(languageKey: Language, documentId: String, format: TextFormat, recognitionListener: TextRecognitionListener) {
        val listId = ArrayList<String>(1)
        listId.add(documentId)
        this.recognizeText(languageKey, listId, format, recognitionListener)
    }

    override fun recognizeText(language: Language, documentIds: List<String>, format: TextFormat, recognitionListener: TextRecognitionListener) {
        val currentUser = userManager.activeUser

        // The required right depends on the requested format, for example RICH needs
        // INK_TO_RICH_TEXT. Because this when is an expression covering every TextFormat entry, a
        // new format fails to compile until it is mapped here.
        val right = when(format)
        {
            TextFormat.RICH -> Right.INK_TO_RICH_TEXT
            TextFormat.FORMATLESS -> Right.INK_TO_PLAIN_TEXT
        }

        if (!userManager.hasActiveUser()) {
            recognitionListener.onError(ServiceErrorListener.Error.NO_ACTIVE_USER)
            return
        }

        if (!currentUser.hasRight(right)) {
            recognitionListener.onError(ServiceErrorListener.Error.NO_RIGHT)
            return
        }

        val jwt = currentUser.jsonWebToken!!

        networkClient.isServiceAvailable(ServiceType.TEXT_RECOGNITION, object : ServiceAvailableListener {
            override fun onResult(success: Boolean) {
                if (!success) {
                    recognitionListener.onError(ServiceErrorListener.Error.SERVICE_UNAVAILABLE)
                } else {
                    // The enums are sent as their string values, for example GERMAN becomes
                    // "de_DE" and RICH becomes "html", and all identifiers go out together in one
                    // request.
                    networkClient.requestTextRecognition(jwt, language.toString(), documentIds, format.toString(), getOnRequestTextListener(recognitionListener))
                }
            }
        })
    }

    /**
     * Keeps the query so that onTextFound can report it along with the results, and forwards
     * errors unchanged.
     */
    private fun getSearchForListener(query: String, textListener: TextSearchListener): InkServiceResponseListener {
        val searchForListener = object : InkServiceResponseListener {
            override fun onError(error: ServiceErrorListener.Error) {
                textListener.onError(error)
            }

            override fun onSuccess(responseAsStr: String) {
                handleSearchTextResponse(query, responseAsStr, textListener)
            }
        }
        return searchForListener
    }

    private fun getOnRequestTextListener(listener: TextRecognitionListener): InkServiceResponseListener {
        return object : InkServiceResponseListener {

            override fun onError(error: ServiceErrorListener.Error) {
                listener.onError(error)
            }

            /**
             * The response string is handed to the caller without parsing.
             */
            override fun onSuccess(responseAsStr: String) {
                listener.onRecognition(responseAsStr)
            }
        }
    }

    /**
     * This method handles the output of the search text request and iterates over all data items
     * and stores all text and the corresponding id in a Map and notifies a possible Listener.
     */
    private fun handleSearchTextResponse(query: String, string: String, textListener: TextSearchListener) {
        val result = HashMap<String, String>()
        var jsonArray: JSONArray? = null
        try {
            // If the body is not a JSON array, PARSE_RESPONSE is reported and jsonArray stays
            // null, so the block below is skipped and onTextFound is never called.
            jsonArray = JSONArray(string)
        } catch (e: JSONException) {
            textListener.onError(ServiceErrorListener.Error.PARSE_RESPONSE)
            e.printStackTrace()
        }

        if (null != jsonArray) {
            // iterate over the json array
            val length = jsonArray.length()
            for (i in 0 until length) {
                try {
                    val noteSearchResult = jsonArray.getJSONObject(i)
                    val documentId = noteSearchResult.getString(JSON_RESPONSE_DOCUMENT_ID)
                    val text = noteSearchResult.getString(JSON_RESPONSE_TEXT)
                    // Duplicate identifiers overwrite earlier entries:
                    // [{"nodeId":"a","txt":"x"},{"nodeId":"a","txt":"y"}] yields {a=y}.
                    result[documentId] = text
                } catch (e: JSONException) {
                    textListener.onError(ServiceErrorListener.Error.PARSE_RESPONSE)
                    e.printStackTrace()
                    // One malformed item aborts the whole response, so results gathered so far are
                    // dropped and only the error is reported.
                    return
                }

            }

            // An empty array still reaches this call and delivers an empty map.
            textListener.onTextFound(query, result)
        }
    }

    companion object {

        /**
         * Field names read from each object of the search response array.
         */
        private val JSON_RESPONSE_DOCUMENT_ID = "nodeId"
        private val JSON_RESPONSE_TEXT = "txt"
    }
}
