/*
 * Performs the authentication HTTP calls of UserNetworkClient with OkHttp: requesting a session
 * identifier, registering an asset, getting an access token and refreshing it. Each method builds
 * a URL from a base URL, path segments and query parameters, then enqueues the request on one
 * shared client and returns at once. The outcome arrives later through the listener passed in.
 * OkHttp runs its callbacks on its own worker threads, so every listener call is posted to a
 * handler on the main looper. Error statuses from the token calls become UserManager.Error values
 * in the handle...ResponseError helpers, and transport failures become ESTABLISHING_CONNECTION.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.renreria.cloud.authentication

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.renreria.cloud.config.Configuration
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject

class OkHttpUserNetworkClient(configuration: Configuration) : UserNetworkClient(configuration) {
    /**
     * One client is shared by all calls, so its connection pool and dispatcher threads are reused.
     * It is built once in init with the timeouts below.
     */
    private val client: OkHttpClient
    /**
     * Bound to the main looper. Every listener callback is posted here, so callers get results on
     * the UI thread rather than on an OkHttp worker thread.
     */
    internal val responseMainHandler: Handler

    init {
        // Connect, write and read each get their own limit of TIMEOUT seconds (60). A call that
        // stalls in any one phase for that long ends in onFailure.
        client = OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build()
        responseMainHandler = Handler(Looper.getMainLooper())
    }

    // Widens the internal base member to public.
    public override fun getSessionIdentifier(context: Context, sessionListener: SessionGeneratedListener) {
        // The URL is the base URL followed by /api/request-session. The !! throws if BASE_URL
        // cannot be parsed as an HTTP URL.
        val path = HttpUrl.parse(BASE_URL)!!
                .newBuilder()
                .addPathSegment("api")
                .addPathSegment("request-session")
                .build()

        // No method is set, so the builder's default GET is sent.
        val request = Request.Builder()
                .url(path)
                .build()

        AuthLogger.debug(TAG, "REQUEST: GET SESSION ID call to: $path")

        // enqueue returns immediately. The listener hears back only after the callback has run and
        // the main handler has executed the posted block.
        client.newCall(request).enqueue(object : Callback {
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body and closes it. It is read before the status check
                // so that the server's message can be logged for errors as well.
                val responseAsStr = response.body()!!.string()
                AuthLogger.debug(TAG, "onResponse: ")
                AuthLogger.debug(TAG, responseAsStr)
                AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)

                if (!response.isSuccessful) {
                    AuthLogger.debug(TAG, "NOT SUCCESSFUL!!!")
                    AuthLogger.debug(TAG, "RESPONSE CODE:" + response.code())
                    AuthLogger.debug(TAG, "Message:$responseAsStr")
                    AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                    // Any status outside 200..299 maps to this one error, whatever the code.
                    responseMainHandler.post{sessionListener.onError(UserManager.Error.GENERATING_SESSION_ID)}
                } else {
                    AuthLogger.debug(TAG, "onResponse: Session identifier received:$responseAsStr")
                    // The raw body text is passed on as the session identifier, without parsing or
                    // trimming.
                    responseMainHandler.post{ sessionListener.onSessionReceived(responseAsStr) }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                AuthLogger.debug(TAG, "onFailure: ")
                AuthLogger.error(TAG, "ERROR: ", e)
                AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                // Reached on transport problems such as no connection or a timeout, and also when
                // the call is canceled.
                responseMainHandler.post { sessionListener.onError(UserManager.Error.ESTABLISHING_CONNECTION) }
            }
        })
    }

    /**
     * Sends assetJson as a JSON POST to /api/create-asset, with the session id, timestamp and
     * signature in query parameters rather than in the body. For example, a currentTime of 1500 is
     * sent as the text 1500, and a null signature is added as a bare parameter name with no value.
     */
    override fun delegateRegisterAsset(assetJson: JSONObject,loginSessionId: String, currentTime: Long, signature: String?, registerAssetListener: RegisterAssetListener) {
        // addPathSegments splits its argument on slashes. With single words like these, it yields
        // the same path as addPathSegment.
        val path = HttpUrl.parse(BASE_URL)!!
                .newBuilder()
                .addPathSegments("api")
                .addPathSegments("create-asset")
                .addQueryParameter(URL_QUERY_SID, loginSessionId)
                .addQueryParameter(URL_QUERY_TIMESTAMP, currentTime.toString())
                .addQueryParameter(URL_QUERY_SIGNATURE, signature)
                .build()

        val body = RequestBody.create(JSON, assetJson.toString())

        val request = Request.Builder()
                .url(path)
                .addHeader("Content-type", "application/json")
                .post(body)
                .build()

        AuthLogger.debug(TAG, "REQUEST POST CREATE ASSET call to: " + path.toString())
        // bodyToString renders the request body as UTF-8 for logging before the call is enqueued.
        AuthLogger.debug(TAG, "createAsset: before call body: " + bodyToString(request))

        client.newCall(request).enqueue(object : Callback {
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val responseAsStr = response.body()!!.string()
                AuthLogger.debug(TAG, "onResponse:")
                AuthLogger.debug(TAG, "headers: " + call.request().headers())
                AuthLogger.debug(TAG, "onResponse: response code:" + response.code())

                if (!response.isSuccessful) {
                    AuthLogger.debug(TAG, "NOT SUCCESSFUL!!!")
                    AuthLogger.debug(TAG, "RESPONSE CODE:" + response.code())
                    AuthLogger.debug(TAG, "Message:$responseAsStr")
                    try {
                        // toString(4) pretty-prints with four-space indents. Its JSONException is
                        // caught here, so a logging problem cannot keep the error from being
                        // handled.
                        AuthLogger.debug(TAG, assetJson.toString(4))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)

                    handleRegAssetResponseError(response.code(), registerAssetListener)
                } else {
                    // Success carries no data. The response body was read only for logging.
                    responseMainHandler.post { registerAssetListener.onAssetRegistered() }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                AuthLogger.debug(TAG, "onFailure: ")
                AuthLogger.error(TAG, "ERROR: ", e)
                AuthLogger.debug(TAG, "headers: " + call.request().headers())
                try {
                    AuthLogger.debug(TAG, assetJson.toString(4))
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                }

                AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                responseMainHandler.post { registerAssetListener.onError(UserManager.Error.ESTABLISHING_CONNECTION) }
            }
        })
    }

    /**
     * Requests a token by GET from /api/get-access-token, with the session id, timestamp and
     * signature in the query. Failed statuses are mapped by handleGetATResponseError.
     */
    override fun delegateGetAccessToken(currentSessionId: String, currentTime: Long, signature: String?, accessTokenListener: AccessTokenListener) {
        val path = HttpUrl.parse(BASE_URL)!!
                .newBuilder()
                .addPathSegments("api")
                .addPathSegments("get-access-token")
                .addQueryParameter(URL_QUERY_SID, currentSessionId)
                .addQueryParameter(URL_QUERY_TIMESTAMP, currentTime.toString())
                .addQueryParameter(URL_QUERY_SIGNATURE, signature)
                .build()

        val request = Request.Builder()
                .url(path)
                .build()

        AuthLogger.debug(TAG, "REQUEST: GET ACCESS TOKEN call to: $path")

        client.newCall(request).enqueue(object : Callback {
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                AuthLogger.debug(TAG, "onResponse: ")
                val responseAsStr = response.body()!!.string()

                if (!response.isSuccessful) {
                    AuthLogger.debug(TAG, "NOT SUCCESSFUL!!!")
                    AuthLogger.debug(TAG, "RESPONSE CODE:" + response.code())
                    AuthLogger.debug(TAG, "Message:" + responseAsStr!!)
                    AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)

                    handleGetATResponseError(response.code(), accessTokenListener)
                } else {
                    if (responseAsStr == null) {
                        AuthLogger.debug(TAG, "Couldn't get JsonWebToken!")
                        responseMainHandler.post { accessTokenListener.onError(UserManager.Error.GETTING_ACCESS_TOKEN) }
                    } else {
                        // The body text is handed to onSuccess as the access token, without
                        // parsing.
                        responseMainHandler.post { accessTokenListener.onSuccess(responseAsStr) }
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                AuthLogger.debug(TAG, "onFailure: ")
                AuthLogger.error(TAG, "ERROR: ", e)
                AuthLogger.debug(TAG, "headers: " + call.request().headers())
                AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                responseMainHandler.post { accessTokenListener.onError(UserManager.Error.ESTABLISHING_CONNECTION) }
            }
        })
    }

    /**
     * Unlike the other calls, this builds on refreshAccessTokenUrl and adds no api segment. It
     * sends only the old token, in the "at" query parameter, with no session id, timestamp or
     * signature.
     */
    override fun refreshAccessToken(oldAccessToken: String?, accessTokenListener: AccessTokenListener) {
        val URL_QUERY_REFRESH_ACCESS_TOKEN = "at"
        val path = HttpUrl.parse(refreshAccessTokenUrl)!!
                .newBuilder()
                .addPathSegment("refresh-access-token")
                .addQueryParameter(URL_QUERY_REFRESH_ACCESS_TOKEN, oldAccessToken)
                .build()

        val request = Request.Builder()
                .url(path)
                .build()

        AuthLogger.debug(TAG, "REQUEST: REFRESH ACCESS TOKEN call to: $path")

        client.newCall(request).enqueue(object : Callback {
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                AuthLogger.debug(TAG, "onResponse: ")
                val responseAsStr = response.body()!!.string()

                if (!response.isSuccessful) {
                    AuthLogger.debug(TAG, "NOT SUCCESSFUL!!!")
                    AuthLogger.debug(TAG, "RESPONSE CODE:" + response.code())
                    AuthLogger.debug(TAG, "Message:$responseAsStr")
                    AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)

                    // Statuses are mapped differently from the get-token path. Here 401 means
                    // INVALID_ACCESS_TOKEN rather than UNAUTHORIZED, and 400 falls through to
                    // GETTING_ACCESS_TOKEN.
                    handleRefreshATResponseError(response.code(), accessTokenListener)
                } else {
                    responseMainHandler.post { accessTokenListener.onSuccess(responseAsStr) }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                AuthLogger.debug(TAG, "onFailure: ")
                AuthLogger.error(TAG, "ERROR: ", e)
                AuthLogger.debug(TAG, "headers: " + call.request().headers())
                AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                responseMainHandler.post { accessTokenListener.onError(UserManager.Error.ESTABLISHING_CONNECTION) }
            }
        })
    }

    /**
     * Maps a failed get-access-token status to an error and posts it to the main thread. For
     * example, 404 gives USER_ID_NOT_FOUND, while 403 or 500 fall through to GETTING_ACCESS_TOKEN.
     */
    internal fun handleGetATResponseError(responseCode: Int, accessTokenListener : AccessTokenListener) {
        when (responseCode) {
            400 -> responseMainHandler.post { accessTokenListener.onError(UserManager.Error.INVALID_USER_LOGIN_DATA) }

            401 -> responseMainHandler.post { accessTokenListener.onError(UserManager.Error.UNAUTHORIZED) }

            404 -> responseMainHandler.post { accessTokenListener.onError(UserManager.Error.USER_ID_NOT_FOUND) }

            else -> responseMainHandler.post { accessTokenListener.onError(UserManager.Error.GETTING_ACCESS_TOKEN) }
        }
    }

    /**
     * Follows the same pattern for refresh-access-token, singling out only 401 and 404. For
     * example, 400 yields GETTING_ACCESS_TOKEN.
     */
    internal fun handleRefreshATResponseError(responseCode: Int, accessTokenListener: AccessTokenListener) {
        when (responseCode) {
            401 -> responseMainHandler.post { accessTokenListener.onError(UserManager.Error.INVALID_ACCESS_TOKEN) }

            404 -> responseMainHandler.post { accessTokenListener.onError(UserManager.Error.USER_ID_NOT_FOUND) }

            else -> responseMainHandler.post { accessTokenListener.onError(UserManager.Error.GETTING_ACCESS_TOKEN) }
        }
    }

    internal fun handleRegAssetResponseError(code: Int, registerAssetListener: RegisterAssetListener) {
    }

    companion object {
        /**
         * Log lines from this class are tagged with the base class's simple name,
         * UserNetworkClient.
         */
        private val TAG = UserNetworkClient::class.java.simpleName

        /**
         * In seconds. It is read when init builds the client, so changing it later does not affect
         * an instance that already exists.
         */
        private var TIMEOUT: Long = 60

        // region Private functions

        private fun bodyToString(request: okhttp3.Request): String {
            try {
                // newBuilder().build() makes a new Request that holds the same body object.
                // writeTo then streams that body into an in-memory okio Buffer, and readUtf8
                // drains it as text.
                val copy = request.newBuilder().build()
                val buffer = Buffer()
                copy.body()!!.writeTo(buffer)
                return buffer.readUtf8()
            } catch (e: IOException) {
                // An IOException while writing the body yields this fixed message, so the logging
                // call still gets a string.
                return "Couldn't create string from request body!"
            }

        }

        // endregion
    }
}
