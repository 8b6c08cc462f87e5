/*
 * Adds a logout callback to the user-built and error callbacks inherited from BuildUserListener.
 */
package com.renreria.authentication.listeners

interface UserAuthenticationListener : BuildUserListener {
    fun onUserLogout()
}
