package com.renreria.authentication.retrofit

/**
 * Told the HTTP code when a refresh after a 401 fails, or 401 when the new token is refused too.
 */
interface RenreriaAuthenticationErrorListener {
    fun onServerError(code: Int)
}
