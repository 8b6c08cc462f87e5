package com.renreria.cloud.inkservice

/** The listener interface that informs about error state
 */
interface ServiceErrorListener {

    /** Called if an error occurred while requesting the service.
     *
     * The provided error states should be treated as non-fixable error state.
     */
    fun onError(error: Error)

    /*
     * Represents error state for the network service.
     */
    enum class Error {
        /** The problem occurred during the establishment of the connection.
         */
        ESTABLISHING_CONNECTION,

        /** The user has no valid right to request for the service.
         */
        NO_RIGHT,

        /** Parse problems.
         */
        PARSE_RESPONSE,

        /** Unsuccessful request. The reason might be a wrong request or a service issue.
         */
        UNSUCCESSFUL,

        /** The format which shall be returned is unknown.
         */
        UNKNOWN_FORMAT,

        /** The service is not available.
         */
        SERVICE_UNAVAILABLE,

        /** The user with which the request should be established is missing.
         */
        NO_ACTIVE_USER,
    }
}
