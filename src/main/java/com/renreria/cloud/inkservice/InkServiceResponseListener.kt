package com.renreria.cloud.inkservice

/** The listener interface which informs about the handwriting service request state.
 *
 * @see [ServiceErrorListener]
 */
internal interface InkServiceResponseListener : ServiceErrorListener {

    /** Called when the request was successful.
     *
     * For a text search the string contains a JSON array whose objects hold the fields
     * "nodeId" and "txt".
     */
    fun onSuccess(responseAsStr: String)

}
