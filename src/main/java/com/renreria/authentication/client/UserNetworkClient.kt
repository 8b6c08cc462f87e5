/*
 * Builds sign-in and sign-up page addresses for a session id and trades that session for tokens
 * through a Retrofit service whose replies are read as string bodies from RxJava streams.
 * getLoginUri or getSignUpUri stores the session id in loginSessionId. The session-based
 * getBeijingToken and getAccessToken read that id later and sign it with a timestamp through
 * createSignature. Until a URI builder has run, or after killLoginSession, those two calls return
 * without a request or any listener callback. Requests run on the io scheduler; all but
 * registerAsset and activateStreamRequest deliver results on the Android main thread, with HTTP
 * error codes mapped to UserManager.Error values by the handle helpers.
 */
package com.renreria.authentication.client

import android.net.Uri
import android.util.Base64
import com.google.gson.Gson
import com.renreria.authentication.UserManager
import com.renreria.authentication.config.UserConfiguration
import com.renreria.authentication.listeners.AccessTokenListener
import com.renreria.authentication.listeners.RegisterAssetListener
import com.renreria.authentication.listeners.SessionGeneratedListener
import com.renreria.authentication.models.AccessTokenRequest
import com.renreria.authentication.models.AccessTokenResponse
import com.renreria.authentication.models.RefreshAccessTokenResponse
import com.renreria.authentication.utils.AuthLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

 /**
  * The configuration is read only here, so baseUrl, activateStreamUrl and appStream stay fixed for
  * the life of the instance.
  */
 class UserNetworkClient(userConfiguration: UserConfiguration) {

    companion object {
        private val TAG: String = UserNetworkClient::class.java.simpleName

        /**
         * Raw HMAC key bytes passed to SecretKeySpec in createSignature; being in the companion,
         * one array serves every instance.
         */
        private val IS_ACCESS_KEY = "HMAC_SECRET_KEY_PLACEHOLDER".toByteArray()
        /**
         * Closes each multi-line debug dump so that consecutive failures stay apart in the log.
         */
        private const val DEBUG_REQUEST_DELIMITER = "---------------------------------------"
        private const val ALGORITHM = "HmacSHA256"
        /**
         * Joined to a token with one space, so token "xyz" is sent as "Bearer xyz" in the first
         * argument of the service calls.
         */
        private const val BEARER = "Bearer"
    }

    private val userConnectionUrl: String = userConfiguration.baseUrl
    /**
     * Converters are tried in the order they are added, so String bodies are handled by the
     * scalars converter and only other types reach Gson.
     */
    private val retrofitClient: RenreriaInkspaceClient = Retrofit.Builder()
            .baseUrl(userConnectionUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RenreriaInkspaceClient::class.java)

    /**
     * Written by both URI builders and cleared by killLoginSession; while it is null, the
     * session-based token calls send nothing.
     */
    private var loginSessionId: String? = null
    private val activateStreamUrl: String = userConfiguration.activateStreamUrl
    private val appStream = userConfiguration.appStream



    /**
     * The query is appended as an encoded path segment, so the id is not percent-encoded; for sid
     * "abc" the address ends in "renreria-id-ui/?sid=abc".
     */
    fun getLoginUri(sessionId: String): Uri {
        loginSessionId = sessionId

        val sessionIdPath = "?sid=$sessionId"
        return Uri.parse(userConnectionUrl)
                .buildUpon()
                .appendPath("renreria-id-ui")
                .appendEncodedPath(sessionIdPath)
                .build()
    }

    /**
     * Same as getLoginUri plus a "#/register" fragment, so sid "abc" gives an address ending in
     * "renreria-id-ui/?sid=abc#/register".
     */
    fun getSignUpUri(sessionId: String): Uri {
        loginSessionId = sessionId

        val sessionIdPath = "?sid=$sessionId#/register"
        return Uri.parse(userConnectionUrl)
                .buildUpon()
                .appendPath("renreria-id-ui")
                .appendEncodedPath(sessionIdPath)
                .build()
    }


    /**
     * Afterwards getBeijingToken and getAccessToken(listener) do nothing until a URI builder
     * stores a new id.
     */
    fun killLoginSession() {
        loginSessionId = null
    }

    /**
     * Stores nothing itself: the caller must pass the generated id to getLoginUri or getSignUpUri
     * before the session-based token calls can run. Any stream error is reported as
     * ESTABLISHING_CONNECTION.
     */
    fun getSessionIdentifier(sessionListener: SessionGeneratedListener) {
        retrofitClient.getSessionIdentifier()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer { sessionListener.onSessionGenerated(it) },
                        Consumer { sessionListener.onError(UserManager.Error.ESTABLISHING_CONNECTION) }
                )
    }
    /**
     * Requests a token for the stored session. A 2xx reply with text is passed to onSuccess
     * unparsed, an empty 2xx reply gives GETTING_ACCESS_TOKEN, and a non-2xx code goes through
     * handleGetATResponseError.
     */
    fun getBeijingToken(beijingTokenListener: AccessTokenListener) {

        // The let parameter is a snapshot of the field, so a killLoginSession while the request
        // runs does not change what was signed and sent.
        loginSessionId?.let { loginSessionId ->
            val timestamp = System.currentTimeMillis()
            // The same timestamp is sent as a decimal millisecond string beside the signature, so
            // the receiver can rebuild the signed text.
            val signature = createSignature(loginSessionId, timestamp)


            retrofitClient.getBeijingToken("$BEARER $loginSessionId", timestamp.toString(), signature)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            Consumer { responseBody ->
                                val responseContent = responseBody.body()
                                AuthLogger.debug(TAG, "onResponse")
                                // A successful reply with an empty body reports GETTING_ACCESS_TOKEN;
                                // error replies get the code-specific error from
                                // handleGetATResponseError.
                                if (responseBody.isSuccessful && responseContent.isNullOrBlank()) {
                                    AuthLogger.debug(TAG, "Couldn't get BeijingWebToken!")
                                    beijingTokenListener.onError(UserManager.Error.GETTING_ACCESS_TOKEN)
                                } else {
                                    // Retrofit leaves body() null for non-2xx replies, so the
                                    // logged message here is normally null.
                                    if (!responseBody.isSuccessful) {
                                        AuthLogger.debug(TAG, """
                        |NOT SUCCESSFUL!!!
                        |RESPONSE CODE: ${responseBody.code()}
                        |Message: $responseContent
                        |$DEBUG_REQUEST_DELIMITER
                    """.trimMargin())

                                        handleGetATResponseError(responseBody.code(), beijingTokenListener)
                                    } else {
                                        // Reaching here means the body is neither null nor blank,
                                        // so the non-null assertion cannot throw.
                                        beijingTokenListener.onSuccess(responseContent!!)
                                    }
                                }
                            },
                            Consumer {
                                // HTTP errors arrive wrapped in Response through the first
                                // consumer, so only transport or conversion failures land here.
                                beijingTokenListener.onError(UserManager.Error.ESTABLISHING_CONNECTION)
                            }
                    )
        }
    }

    /**
     * Same flow and error mapping as getBeijingToken, including the silent return when no session
     * id is stored, but against the getAccessToken endpoint.
     */
    fun getAccessToken(accessTokenListener: AccessTokenListener) {

        loginSessionId?.let { loginSessionId ->
            val timestamp = System.currentTimeMillis()
            val signature = createSignature(loginSessionId, timestamp)
            retrofitClient.getAccessToken("$BEARER $loginSessionId", timestamp.toString(), signature)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            Consumer { responseBody ->
                                val responseContent = responseBody.body()
                                AuthLogger.debug(TAG, "onResponse")
                                // An empty 2xx reply is reported as GETTING_ACCESS_TOKEN, not
                                // passed on as an empty token.
                                if (responseBody.isSuccessful && responseContent.isNullOrBlank()) {
                                    AuthLogger.debug(TAG, "Couldn't get JsonWebToken!")
                                    accessTokenListener.onError(UserManager.Error.GETTING_ACCESS_TOKEN)
                                } else {
                                    if (!responseBody.isSuccessful) {
                                        AuthLogger.debug(TAG, """
                        |NOT SUCCESSFUL!!!
                        |RESPONSE CODE: ${responseBody.code()}
                        |Message: $responseContent
                        |$DEBUG_REQUEST_DELIMITER
                    """.trimMargin())

                                        handleGetATResponseError(responseBody.code(), accessTokenListener)
                                    } else {
                                        // The body has passed the blank check above, so the
                                        // assertion holds and the raw text is the token.
                                        accessTokenListener.onSuccess(responseContent!!)
                                    }
                                }
                            },
                            Consumer {
                                accessTokenListener.onError(UserManager.Error.ESTABLISHING_CONNECTION)
                            }
                    )
        }

    }

    /**
     * Returns the Base64 HMAC-SHA256 of the sorted "sid" and "timestamp" pair under IS_ACCESS_KEY;
     * NO_WRAP keeps the result on one line for use as a request argument.
     */
    private fun createSignature(sessionId: String, timestamp: Long): String {
        AuthLogger.debug(TAG, "createSignature() called!")
        // Sorting fixes the field order for the signed text: "sid=" sorts before "timestamp=", so
        // sid "abc" at time 1000 signs "sid=abc&timestamp=1000".
        val signatureBase = listOf("sid=$sessionId", "timestamp=$timestamp").sorted().joinToString("&")

        AuthLogger.debug(TAG, "signatureBase: $signatureBase")

        // A fresh Mac per call means concurrent callers never share Mac state.
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(IS_ACCESS_KEY, mac.algorithm))

        val signature = Base64.encodeToString(mac.doFinal(signatureBase.toByteArray()), Base64.NO_WRAP)
        AuthLogger.debug(TAG, "$signature")
        return signature
    }

    /**
     * Posts the Beijing token in an AccessTokenRequest body and needs no stored session. Unlike
     * the session-based calls, an empty 2xx reply is reported as UNAUTHORIZED, and the token is
     * taken from the parsed JSON rather than the raw text.
     */
    fun getAccessToken(beijingToken: String, accessTokenListener: AccessTokenListener) {
        val body = AccessTokenRequest(beijingToken)

        retrofitClient.getAccessToken(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer { responseBody ->
                            val responseContent = responseBody.body()
                            AuthLogger.debug(TAG, "onResponse")
                            if (responseBody.isSuccessful && responseContent.isNullOrBlank()) {
                                AuthLogger.debug(TAG, "Couldn't get JsonWebToken!")
                                accessTokenListener.onError(UserManager.Error.UNAUTHORIZED)
                            } else {
                                if (!responseBody.isSuccessful) {
                                    AuthLogger.debug(TAG, """
                        |NOT SUCCESSFUL!!!
                        |RESPONSE CODE: ${responseBody.code()}
                        |Message: $responseContent
                        |$DEBUG_REQUEST_DELIMITER
                    """.trimMargin())

                                    handleGetATResponseError(responseBody.code(), accessTokenListener)
                                } else {
                                    // Parses the body with a new Gson and follows apiObject to
                                    // jwtToken; a reply without a jwtToken value reaches the
                                    // UNAUTHORIZED branch below.
                                    val token = Gson().fromJson<AccessTokenResponse>(responseContent, AccessTokenResponse::class.java)
                                            .apiObject
                                            .jwtToken
                                    if (token != null) {
                                        AuthLogger.debug(TAG, "JsonWebToken received")
                                        accessTokenListener.onSuccess(token)
                                    } else {
                                        accessTokenListener.onError(UserManager.Error.UNAUTHORIZED)
                                    }
                                }
                            }
                        },
                        Consumer {
                            accessTokenListener.onError(UserManager.Error.ESTABLISHING_CONNECTION)
                        })
    }

    /**
     * Sends the old token with the Bearer prefix and passes a non-blank 2xx body to onSuccess
     * unparsed. Error codes use handleRefreshATResponseError, so a 401 here gives
     * INVALID_ACCESS_TOKEN rather than UNAUTHORIZED.
     */
    fun refreshAccessToken(oldAccessToken: String?, accessTokenListener: AccessTokenListener) {

        retrofitClient.refreshAccessToken("$BEARER $oldAccessToken")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer { responseBody ->

                            val responseContent = responseBody.body()
                            AuthLogger.debug(TAG, "onResponse")
                            if (responseBody.isSuccessful && responseContent.isNullOrBlank()) {
                                AuthLogger.debug(TAG, "Couldn't get JsonWebToken!")
                                accessTokenListener.onError(UserManager.Error.GETTING_ACCESS_TOKEN)
                            } else {
                                if (!responseBody.isSuccessful) {
                                    AuthLogger.debug(TAG, """
                        |NOT SUCCESSFUL!!!
                        |RESPONSE CODE: ${responseBody.code()}
                        |Message: $responseContent
                        |$DEBUG_REQUEST_DELIMITER
                    """.trimMargin())

                                    handleRefreshATResponseError(responseBody.code(), accessTokenListener)
                                } else {
                                    accessTokenListener.onSuccess(responseContent!!)
                                }
                            }
                        },
                        Consumer {
                            accessTokenListener.onError(UserManager.Error.ESTABLISHING_CONNECTION)
                        })
    }

    /** Refreshes the access token synchronously; this blocks, so do NOT call it on the main thread. */
    fun refreshAccessTokenSynchronous(oldAccessToken: String?): RefreshAccessTokenResponse {

        AuthLogger.debug(TAG, "refreshAccessTokenSynchronous called")


        // No scheduler is applied, so the request runs on the calling thread, and blockingGet
        // rethrows stream errors to the caller instead of mapping them to a UserManager.Error.
        val response = retrofitClient.refreshAccessToken("$BEARER $oldAccessToken")
                .blockingGet()


        // Retrofit leaves body() null for non-2xx replies, so callers should check success and
        // code before using the token.
        val token = response.body()
        val code = response.code()
        val success = response.isSuccessful

        return RefreshAccessTokenResponse(token, code, success)
    }

    /**
     * Signs the session id passed in, not the stored field, and sends it with no Bearer prefix.
     * Without observeOn, the listener is called on the io thread that ran the request.
     */
    fun registerAsset(assetJson: JSONObject, loginSessionId: String, registerAssetListener: RegisterAssetListener) {

        AuthLogger.debug(TAG, "createAsset: before call body: $assetJson")


        val timestamp = System.currentTimeMillis()
        val signature = createSignature(loginSessionId, timestamp)


        retrofitClient.registerAsset(loginSessionId, timestamp.toString(), signature, assetJson.toString())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        Consumer { response ->
                            val responseContent = response.body()
                            AuthLogger.debug(TAG, "onResponse:")
                            AuthLogger.debug(TAG, "headers:  ${response.headers()}")
                            AuthLogger.debug(TAG, "onResponse: response code:${response.code()}")

                            // A 2xx reply counts as registered whatever its body; only the status
                            // code decides the branch.
                            if (!response.isSuccessful) {
                                AuthLogger.debug(TAG, """
                            |NOT SUCCESSFUL!!!
                            |RESPONSE CODE: ${response.code()}
                            |Message: $responseContent
                            |$DEBUG_REQUEST_DELIMITER
                        """.trimMargin())

                                try {
                                    // Pretty-prints the sent asset with four-space indents;
                                    // toString(int) declares JSONException, which is caught so
                                    // logging cannot break the error path.
                                    AuthLogger.debug(TAG, assetJson.toString(4))
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                                AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                                // Only the code and listener are logged by this helper; the
                                // listener gets no callback for a non-2xx reply.
                                handleRegAssetResponseError(response.code(), registerAssetListener)
                            } else {
                                registerAssetListener.onAssetRegistered()
                            }
                        },
                        Consumer {

                            // A transport failure logs the asset that was sent before reporting
                            // ESTABLISHING_CONNECTION.
                            try {
                                AuthLogger.debug(TAG, assetJson.toString(4))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                            AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)

                            registerAssetListener.onError(UserManager.Error.ESTABLISHING_CONNECTION)

                        }

                )
    }

     /**
      * Builds a new Retrofit client for activateStreamUrl on every call and sends the token with
      * the configured appStream. Results and failures are only logged, and nothing is returned to
      * the caller.
      */
     fun activateStreamRequest(accessToken: String?) {

        val client = Retrofit.Builder()
                .baseUrl(activateStreamUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ActivateStreamClient::class.java)



        client.sendActivateStreamRequest("Bearer $accessToken", appStream)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        Consumer { AuthLogger.debug(TAG, "activateStreamRequest: $it") },
                        Consumer { AuthLogger.debug(TAG, "activateStreamRequest failed: ${it.message}") }
                )
    }

    /**
     * Writes only the status code and listener to the debug log; it calls no listener method.
     */
    private fun handleRegAssetResponseError(code: Int, registerAssetListener: RegisterAssetListener) {
        AuthLogger.debug(TAG, "handleRegAssetResponseError: code = $code, $registerAssetListener")
    }


    /**
     * Maps refresh failures: 401 gives INVALID_ACCESS_TOKEN, 404 gives USER_ID_NOT_FOUND, and any
     * other code, such as 500, gives GETTING_ACCESS_TOKEN.
     */
    private fun handleRefreshATResponseError(responseCode: Int, accessTokenListener: AccessTokenListener) {
        when (responseCode) {
            401 -> accessTokenListener.onError(UserManager.Error.INVALID_ACCESS_TOKEN) // Unauthorized
            404 -> accessTokenListener.onError(UserManager.Error.USER_ID_NOT_FOUND)
            else -> accessTokenListener.onError(UserManager.Error.GETTING_ACCESS_TOKEN)
        }
    }

    /**
     * Maps token request failures for both getAccessToken overloads and getBeijingToken: 400 gives
     * INVALID_USER_LOGIN_DATA, 401 gives UNAUTHORIZED, 404 gives USER_ID_NOT_FOUND, and any other
     * code, such as 403, gives GETTING_ACCESS_TOKEN.
     */
    private fun handleGetATResponseError(responseCode: Int, accessTokenListener: AccessTokenListener) {
        when (responseCode) {
            400 -> accessTokenListener.onError(UserManager.Error.INVALID_USER_LOGIN_DATA) //Bad Request
            401 -> accessTokenListener.onError(UserManager.Error.UNAUTHORIZED) // Unauthorized
            404 -> accessTokenListener.onError(UserManager.Error.USER_ID_NOT_FOUND)
            else -> accessTokenListener.onError(UserManager.Error.GETTING_ACCESS_TOKEN)
        }
    }

}
