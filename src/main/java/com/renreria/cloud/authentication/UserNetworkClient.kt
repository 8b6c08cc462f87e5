/*
 * Builds the requests for a login session and signs them, while the actual network calls are left
 * to subclasses. getLoginUri stores a session id and returns the login page address carrying it.
 * checkLoginSession and registerAsset each take the current time in milliseconds and HMAC-sign it
 * together with a session id. They then hand the id, the timestamp and the signature to the
 * abstract delegate methods. loginSessionId is the state shared between these calls, and
 * killLoginSession clears it.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.renreria.cloud.authentication

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.renreria.cloud.config.Configuration
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Collections
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType
import org.apache.commons.lang3.StringUtils
import org.json.JSONObject

abstract class UserNetworkClient
(private val configuration: Configuration) {
    /**
     * build base URL depending on configuration.
     */
    val BASE_URL = userConnectionUrl + URL_DIVIDER + URL_PATH_RENRERIA_ID + URL_DIVIDER
    /**
     * identifier of the current login session
     */
    var loginSessionId: String? = null
    val URL_QUERY_SID = "sid"

    /**
     * invalidates current login session
     */
    fun killLoginSession() {
        // After this, checkLoginSession does nothing until getLoginUri stores a new id.
        loginSessionId = null
    }

    /**
     * for renreria-id UI accounts: stores the session id and gets login redirect URL
     * @return the login Uri carrying the session id
     */
    fun getLoginUri(sessionId: String): Uri {
        loginSessionId = sessionId
        // This query string goes through appendEncodedPath, so its question mark and equals sign
        // are not percent-encoded.
        val lastPath: String = "?$URL_QUERY_SID=$sessionId"
        return Uri.parse(userConnectionUrl).buildUpon()
                .appendPath(URL_PATH_RENRERIA_ID)
                .appendEncodedPath(lastPath)
                .build()
    }


    fun registerAsset(regAssetSession: String, asset: JSONObject, registerAssetListener: RegisterAssetListener) {
        AuthLogger.debug(TAG, "registerAsset() called with: asset = \n[$asset]")
        val timestamp = System.currentTimeMillis()
        // The same timestamp that is signed here must be passed to the delegate, or the signature
        // will not match the values sent.
        val signatureBase64 = createSignature(timestamp, regAssetSession);
        // If createSignature returned null, this !! throws before the request is delegated.
        AuthLogger.debug(TAG, "checkLoginSession: signature generated: " + signatureBase64!!)
        delegateRegisterAsset(asset, regAssetSession, timestamp, signatureBase64, registerAssetListener)
    }

    /**
     * checks the login session to retrieve Access Token and Refresh Token
     */
    fun checkLoginSession(accessTokenListener: AccessTokenListener) {
        AuthLogger.debug(TAG, "checkLoginSession: loginSession = " + loginSessionId)
        // With no stored session the listener is never called.
        if (loginSessionId != null) { // We must have a session active
            // Timestamp to use for this request
            val timestamp = System.currentTimeMillis()
            val signatureBase64 = createSignature(timestamp, loginSessionId!!);
            AuthLogger.debug(TAG, "checkLoginSession: signature generated: " + signatureBase64!!)
            delegateGetAccessToken(loginSessionId!!, timestamp, signatureBase64, accessTokenListener)
        }
    }

    /**
     * computes SHA256 hmac of sorted {timestamp, sessionId} and converts it into Base64 output.
     */
    private fun createSignature(timestamp: Long, sessionId: String): String? {
        AuthLogger.debug(TAG, "createSignature() called!")
        val signaturePieces = ArrayList<String>()
        // For example, timestamp 1000 and session "abc" give "timestamp=1000" and "sid=abc". After
        // sorting, these join into "sid=abc&timestamp=1000", because "s" sorts before "t".
        signaturePieces.add("$URL_QUERY_TIMESTAMP=$timestamp")
        signaturePieces.add("$URL_QUERY_SID=$sessionId")
        var signature = ""

        // Sort the pieces alphabetically
        Collections.sort(signaturePieces)
        for (piece in signaturePieces) {
            // An ampersand goes only between pieces, never before the first one.
            if (!StringUtils.isEmpty(signature))
                signature += "&"
            signature += piece
        }
        // Compute the signature; HMAC-SHA256
        try {
            val sha256_HMAC = Mac.getInstance("HmacSHA256")
            val secret_key = SecretKeySpec(IS_ACCESS_KEY.toByteArray(Charsets.UTF_8), "HmacSHA256")
            sha256_HMAC.init(secret_key)
            // NO_WRAP keeps the Base64 output on a single line with no trailing newline.
            val signatureBase64 = Base64.encodeToString(sha256_HMAC.doFinal(signature.toByteArray(Charset.forName("UTF-8"))), Base64.NO_WRAP)
            AuthLogger.debug(TAG, "createSignature: $signatureBase64")
            return signatureBase64
        } catch (e: NoSuchAlgorithmException) {
            // Each crypto or encoding failure is printed and then falls through to the null
            // return.
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return null
    }

    internal abstract fun getSessionIdentifier(context: Context, sessionListener: SessionGeneratedListener)

    internal abstract fun refreshAccessToken(oldAccessToken: String?, accessTokenListener: AccessTokenListener)

    // Implementations receive the session id, timestamp and signature produced above and perform
    // the request that reports tokens to the listener.
    internal abstract fun delegateGetAccessToken(currentSessionId: String, currentTime: Long, signatureBase64: String?, accessTokenListener: AccessTokenListener)

    internal abstract fun delegateRegisterAsset(assetJson: JSONObject, loginSessionId: String, currentTime: Long, signatureBase64: String?,
                                                registerAssetListener: RegisterAssetListener)

    companion object {
        private val URL_SCHEME_DIVIDER = "://"
        private val URL_DIVIDER = "/"
        val URL_SCHEME = "https"
        val URL_PATH_RENRERIA_ID = "renreria-id-ui"
        val URL_QUERY_TIMESTAMP = "timestamp"
        val URL_QUERY_SIGNATURE = "signature"
        val DEBUG_REQUEST_DELIMITER = "---------------------------------------"
        private val TAG = UserNetworkClient::class.java.simpleName
        private val IS_ACCESS_KEY = "YOUR_ACCESS_KEY"
        val JSON = MediaType.parse("application/json; charset=utf-8")
    }

    // Read from the configuration on every access, unlike BASE_URL.
    val userConnectionUrl: String
        get() = configuration.userConnectionUrl

    val refreshAccessTokenUrl: String
        get() = configuration.refreshAccessTokenUrl

}
