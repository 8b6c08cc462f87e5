/*
 * Derives, once at construction, the account-service base URL and the activate-stream URL from the
 * connection type. Each chosen URL is passed through onServer, which swaps its scheme and host for
 * the "mate.server" system property and keeps any path.
 */
package com.renreria.authentication.config

data class UserConfiguration(
        val connectionType: ConnectionType,
        val appStream: String) {

    companion object {
        private const val HTTPS = "https://"
        private const val INKSPACE_BASE = "service.example"

        private const val STAGING_PREFIX = "stage-"
        private const val ACCOUNTS_PREFIX = "accounts-"

        private const val URL_AUTHORITY_STAGING = "${HTTPS}$STAGING_PREFIX$ACCOUNTS_PREFIX$INKSPACE_BASE"
        private const val URL_AUTHORITY_PRODUCTION = "$HTTPS$ACCOUNTS_PREFIX$INKSPACE_BASE"

        private const val URL_ACTIVATE_STREAM_STAGING = "${HTTPS}$STAGING_PREFIX$INKSPACE_BASE"
        private const val URL_ACTIVATE_STREAM_PRODUCTION = "$HTTPS$INKSPACE_BASE"

        /**
         * The services live on the host that the setting "mate.server" names (by default
         * http://127.0.0.1:8700): the URL keeps its path.
         */
        private fun onServer(url: String): String =
                System.getProperty("mate.server", "http://127.0.0.1:8700")!!.trimEnd('/') + url.replaceFirst(Regex("^[a-z]+://[^/]+"), "")
    }

    enum class ConnectionType {
        STAGING,

        PRODUCTION
    }

    val baseUrl: String
    val activateStreamUrl: String

    init {
        baseUrl = onServer(if (connectionType == ConnectionType.PRODUCTION) URL_AUTHORITY_PRODUCTION else URL_AUTHORITY_STAGING)
        activateStreamUrl = onServer(if (connectionType == ConnectionType.PRODUCTION) URL_ACTIVATE_STREAM_PRODUCTION else URL_ACTIVATE_STREAM_STAGING)
    }
}
