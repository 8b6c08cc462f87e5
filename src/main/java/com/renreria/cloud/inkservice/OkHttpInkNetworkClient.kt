/*
 * Sends HTTP GET calls for text search, handwriting recognition results and service status checks
 * through one shared OkHttp client. Each method builds its URL from a base URL taken from the
 * parent class, adds a bearer token header where the endpoint needs one, and enqueues the call so
 * it never blocks the caller. OkHttp runs its callbacks on worker threads, so each callback
 * reposts its result through a main-looper Handler and listeners run on the UI thread. Connection
 * failures, non-2xx responses and successes each map to a different listener call.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.renreria.cloud.inkservice

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.renreria.cloud.config.Configuration
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Low level networking operations of the ink service.
 * Uses okHttp library to deal with network requests.
 */
internal class OkHttpInkNetworkClient(configuration: Configuration) : InkNetworkClient(configuration) {

    /**
     * One client serves every request in this class, so its connection pool and these timeouts are
     * shared. A call that stalls for more than 60 seconds while connecting, writing or reading
     * ends in onFailure.
     */
    private val client: OkHttpClient = OkHttpClient.Builder().
            connectTimeout(60, TimeUnit.SECONDS).
            writeTimeout(60, TimeUnit.SECONDS).
            readTimeout(60, TimeUnit.SECONDS).
            build()

    /**
     * Bound to the main looper so that results from OkHttp's background threads are delivered to
     * listeners on the UI thread.
     */
    private val responseMainHandler = Handler(Looper.getMainLooper())

    override fun requestSearchForText(jwt: String, query: String, searchForListener: InkServiceResponseListener) {
        // The listener is not told about a blank token here; the server decides whether it is
        // accepted.
        val authValue = AUTHORIZATION_BEARER + jwt
        val encodedQuery: String
        try {
            encodedQuery = URLEncoder.encode(query, "utf-8")
            // The base URL must parse, or the `!!` throws before any request is sent.
            // addQueryParameter percent-encodes the raw query itself, so "red pen" goes out as
            // "red%20pen".
            val url: HttpUrl = HttpUrl.parse(textSearchUrl)!!.newBuilder().apply {
                this.addPathSegment("textsearch")
                this.addQueryParameter(TEXT_SEARCH_QUERY, query)
            }.build()
            val request = Request.Builder().url(url)
                    .addHeader(TEXT_SEARCH_HEADER_ACCESS_TOKEN_KEY, authValue)
                    .build()
            if (InkLogger.isDebugMode) {
                InkLogger.debug(TAG, "REQUEST GET SEARCH FOR TEXT call to: $url")
            }
            // enqueue returns at once, and the outcome arrives in one of the two callbacks below.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (InkLogger.isDebugMode) {
                        InkLogger.debug(TAG, "onFailure: ")
                        InkLogger.error(TAG, "ERROR: ", e)
                        InkLogger.debug(TAG, "headers: ${call.request().headers().names()}")
                        InkLogger.debug(TAG, "method: ${call.request().method()}")
                        InkLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                    }
                    // Timeouts and DNS or socket errors all reach the listener as
                    // ESTABLISHING_CONNECTION.
                    responseMainHandler.post { searchForListener.onError(ServiceErrorListener.Error.ESTABLISHING_CONNECTION) }
                }

                override fun onResponse(call: Call, response: Response) {
                    if (InkLogger.isDebugMode) {
                        InkLogger.debug(TAG, "onResponse:")
                    }
                    // The whole body is read into a string before the status check, so error
                    // bodies can be logged too. string() can be called only once per response.
                    val responseAsStr = response.body()!!.string()
                    // isSuccessful is true only for status codes 200 to 299. Any other code, such
                    // as 401 or 500, becomes UNSUCCESSFUL.
                    if (!response.isSuccessful) {
                        if (InkLogger.isDebugMode) {
                            InkLogger.debug(TAG, "NOT SUCCESSFUL!!!")
                            InkLogger.debug(TAG, "RESPONSE CODE:" + response.code())
                            InkLogger.debug(TAG, "Message:" + responseAsStr)
                            InkLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                        }
                        responseMainHandler.post { searchForListener.onError(ServiceErrorListener.Error.UNSUCCESSFUL) }
                    } else {
                        if (InkLogger.isDebugMode) {
                            InkLogger.debug(TAG, "headers: ${call.request().headers().names()}")
                            InkLogger.debug(TAG, "RESPONSE AS STRING:")
                            InkLogger.debug(TAG, responseAsStr)
                            InkLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                        }
                        // The raw body is handed over unparsed, and the listener is responsible
                        // for decoding it.
                        responseMainHandler.post { searchForListener.onSuccess(responseAsStr) }

                    }
                }
            })
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            // An encoding failure from URLEncoder is posted as PARSE_RESPONSE, so it reaches the
            // listener on the main thread like the other outcomes.
            responseMainHandler.post { searchForListener.onError(ServiceErrorListener.Error.PARSE_RESPONSE) }
        }

    }

    /**
     * Asks the handwriting service for the recognized content of one or more document nodes, in
     * the given type and locale.
     */
    override fun requestTextRecognition(
        jwt: String,
        language: String,
        documentIds: List<String>,
        type: String,
        recognizeListener: InkServiceResponseListener
    ) {

        val builder = HttpUrl.parse(handwritingUrl)!!.newBuilder().apply {
            this.addPathSegment("recognized")
        }

        // Each id gets its own parameter named by its position. For example, ["a","b"] yields
        // nodeId0=a&nodeId1=b, and an empty list adds no node parameters.
        documentIds.forEachIndexed { index, docId ->
            builder.addQueryParameter("nodeId$index", docId) }

        // type and locale are appended after the node ids, so they always follow them in the query
        // string.
        builder.addQueryParameter("type", type)
        builder.addQueryParameter ("locale", language)

        val authValue = AUTHORIZATION_BEARER + jwt
        val url = builder.build()
        val request = Request.Builder().url(url)
                .addHeader(TEXT_RECOGNITION_HEADER_ACCESS_TOKEN_KEY, authValue)
                .build()
        if (InkLogger.isDebugMode) {
            InkLogger.debug(TAG, "REQUEST GET HWR call to: $url")
        }

        // These callbacks match the search flow: connection errors, non-2xx statuses and successes
        // are each posted to the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (InkLogger.isDebugMode) {
                    InkLogger.debug(TAG, "onFailure: ")
                    Log.e(TAG, "ERROR: ", e)
                    InkLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                }
                responseMainHandler.post { recognizeListener.onError(ServiceErrorListener.Error.ESTABLISHING_CONNECTION) }
            }

            override fun onResponse(call: Call, response: Response) {
                if (InkLogger.isDebugMode) {
                    InkLogger.debug(TAG, "onResponse:")
                }
                val responseAsStr = response.body()!!.string()
                if (!response.isSuccessful) {
                    if (InkLogger.isDebugMode) {
                        InkLogger.debug(TAG, "NOT SUCCESSFUL!!!")
                        InkLogger.debug(TAG, "RESPONSE CODE:" + response.code())
                        InkLogger.debug(TAG, "Message:" + responseAsStr)
                        InkLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                    }
                    responseMainHandler.post { recognizeListener.onError(ServiceErrorListener.Error.UNSUCCESSFUL) }
                } else {
                    if (InkLogger.isDebugMode) {
                        InkLogger.debug(TAG, "headers: ${call.request().headers().names()}")
                        InkLogger.debug(TAG, "RESPONSE AS STRING:")
                        InkLogger.debug(TAG, responseAsStr)
                        InkLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                    }
                    responseMainHandler.post { recognizeListener.onSuccess(responseAsStr) }
                }
            }
        })
    }

    /**
     * Probes a service's status path. The result is a simple true or false with no error detail.
     */
    override fun isServiceAvailable(
        serviceType: ServiceType,
        listener: ServiceAvailableListener
    ) {
        // Search and recognition use different base URLs, each with its own status path segment.
        val url = when (serviceType) {
            ServiceType.SEARCH_TEXT -> {
                HttpUrl.parse(textSearchUrl)!!.newBuilder().apply {
                    this.addPathSegment(SEARCH_TEXT_STATUS_QUERY)
                }.build()
            }
            ServiceType.TEXT_RECOGNITION -> {
                HttpUrl.parse(handwritingUrl)!!.newBuilder().apply {
                    this.addPathSegment(TEXT_REC_STATUS_QUERY)
                }.build()
            }
            else -> {
                // For any other service type, false is reported immediately and synchronously on
                // the calling thread, not posted through the handler.
                listener.onResult(false)
                null
            }
        }

        // No authorization header is added, so the status endpoints are called without a token.
        val request = Request.Builder().url(url!!).build()

        if (InkLogger.isDebugMode) {
            InkLogger.debug(TAG, "REQUEST GET isServiceAvailable call to: $url")
        }

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (InkLogger.isDebugMode) {
                    InkLogger.debug(TAG, "onFailure: ")
                    Log.e(TAG, "ERROR: ", e)
                    InkLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                }
                responseMainHandler.post { listener.onResult(false) }
            }

            override fun onResponse(call: Call, response: Response) {
                if (InkLogger.isDebugMode) {
                    InkLogger.debug(TAG, "onResponse:")
                }
                val responseAsStr = response.body()!!.string()
                if (!response.isSuccessful) {
                    if (InkLogger.isDebugMode) {
                        InkLogger.debug(TAG, "NOT SUCCESSFUL!!!")
                        InkLogger.debug(TAG, "RESPONSE CODE:" + response.code())
                        InkLogger.debug(TAG, "Message:" + responseAsStr)
                        InkLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                    }
                    // Any non-2xx status counts as unavailable.
                    responseMainHandler.post { listener.onResult(false) }
                } else {
                    if (InkLogger.isDebugMode) {
                        InkLogger.debug(TAG, "RESPONSE AS STRING:")
                        InkLogger.debug(TAG, responseAsStr)
                        InkLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                    }
                    // Only the status code decides availability; the body content is logged but
                    // not inspected.
                    responseMainHandler.post { listener.onResult(true) }
                }
            }
        })

    }
}
