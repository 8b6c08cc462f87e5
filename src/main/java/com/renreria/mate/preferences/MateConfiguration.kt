package com.renreria.mate.preferences

import com.renreria.authentication.config.UserConfiguration
import com.renreria.mate.app.BuildConfig

/**
 * The service addresses. All of them live under one base URL, read from the system property
 * "mate.server" (the local stand-in server sets it), by default http://127.0.0.1:8700.
 */
object MateConfiguration {

    private val baseUrl: String
        get() = System.getProperty("mate.server", "http://127.0.0.1:8700")!!.trimEnd('/')

    val renreriaCloudUrl: String
        get() = baseUrl

    /** The signalling WebSocket (ws:// or wss:// for http:// or https://). */
    val nimbusWebSocketUrl: String
        get() = baseUrl.replaceFirst("http", "ws") + "/ws"

    /** The newer accounts client's configuration (staging or production, and the app stream). */
    val userConfig: UserConfiguration
        get() = UserConfiguration(if (getCloudConfig()) UserConfiguration.ConnectionType.STAGING
                else UserConfiguration.ConnectionType.PRODUCTION, getAppStream())

    /** The staging flag that the cloud manager is created with. */
    @JvmStatic
    fun getCloudConfig(): Boolean = BuildConfig.SERVER_CONFIG_STAGING

    @JvmStatic
    fun getAppStream(): String = BuildConfig.FLAVOR_app

    /** The encyclopedia that semantic ink looks its entities up in. */
    @JvmStatic
    fun getEncyclopediaUrl(): String = "$baseUrl/wiki/w/"

    /** A video id is appended to this. */
    @JvmStatic
    fun getVideoLocationUrl(): String = "$baseUrl/video/"
}
