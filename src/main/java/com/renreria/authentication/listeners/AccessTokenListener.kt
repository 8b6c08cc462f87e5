package com.renreria.authentication.listeners

import com.renreria.authentication.UserManager

/**
 * Receives a token (or session) string from the accounts server, or the error that stopped it.
 */
interface AccessTokenListener {
    fun onSuccess(responseAsStr: String)

    fun onError(error: UserManager.Error)
}
