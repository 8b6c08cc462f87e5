/*
 * Answers OkHttp authentication challenges by retrying a rejected request at most once. If the
 * request carried the active user's token, it refreshes synchronously and retries with the
 * returned body as the new token. Otherwise it retries with whatever token is now current. The
 * "RETRIED" tag marks a request that was already retried, so a second rejection gives up and
 * reports the error to the listener.
 */
package com.renreria.authentication.retrofit

import android.util.Log

import com.renreria.authentication.UserManager

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class RetrofitAuthenticator(
    private val userManager: UserManager,
    private val listener: RenreriaAuthenticationErrorListener? = null
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        return if (
            response.request.header("Authorization").equals("Bearer ${userManager.getActiveUser()?.jsonWebToken}", false)
            && "RETRIED" != response.request.tag()
        ) {
            val result = userManager.refreshAccessTokenSynchronous()
            if (result.isSuccessful) {
                // A successful refresh with no body returns null without notifying the listener.
                result.body?.let {
                    response.request.newBuilder()
                        .header("Authorization", "Bearer $it")
                        .tag("RETRIED")
                        .build()
                }
            } else {
                val errorCode = result.code
                listener?.onServerError(errorCode)
                null
            }
        } else {
            // Reached when the sent token differs from the active one or the request was already
            // retried.
            val currentToken = userManager.getActiveUser()?.jsonWebToken
            if (currentToken != null && response.request.header("Authorization") != null
                && "RETRIED" != response.request.tag()
            ) {
                return response.request.newBuilder()
                    .header("Authorization", "Bearer $currentToken")
                    .tag("RETRIED")
                    .build()
            }
            listener?.onServerError(401)
            Log.e("authentication", "Server refreshed token, but new token is not accepted")
            null
        }
    }
}
