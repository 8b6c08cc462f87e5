// Stand-in for the Nimbus SDK's OkHttp authenticator (com.renreria.nimbus.core.utils): on a 401 it
// retries once with the current token when the request went out with another one, else the
// session has ended: the sign-in stand-in is told, and the request fails.
package com.renreria.nimbus.core.utils

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class AccessTokenAuthenticator(private val accessTokenProvider: AccessTokenProvider) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        val token = accessTokenProvider.getAccessToken() ?: return null
        val header = "Bearer $token"
        if (response.request.header("Authorization") == header) {
            if (accessTokenProvider === com.renreria.nimbus.authentication.NimbusAuthenticator.nimbusAccessTokenProvider) {
                com.renreria.nimbus.authentication.NimbusAuthenticator.sessionEnded()
            }
            return null
        }
        return response.request.newBuilder().header("Authorization", header).build()
    }
}
