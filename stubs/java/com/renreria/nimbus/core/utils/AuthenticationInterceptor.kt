// Stand-in for the Nimbus SDK's OkHttp interceptor (com.renreria.nimbus.core.utils): signs each
// request with the current access token as a Bearer Authorization header.
package com.renreria.nimbus.core.utils

import okhttp3.Interceptor
import okhttp3.Response

class AuthenticationInterceptor(private val accessTokenProvider: AccessTokenProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = accessTokenProvider.getAccessToken() ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
    }
}
