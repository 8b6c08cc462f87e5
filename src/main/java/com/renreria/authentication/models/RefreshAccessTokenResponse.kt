package com.renreria.authentication.models

/**
 * The outcome of a synchronous token refresh: the new token (null unless successful) and the HTTP code.
 */
class RefreshAccessTokenResponse(val body: String?, val code: Int, val isSuccessful: Boolean)
