// Stand-in for the Nimbus SDK's token source (com.renreria.nimbus.core.utils.AccessTokenProvider):
// hands out the signed-in account's access token (see NimbusAuthenticator).
package com.renreria.nimbus.core.utils

interface AccessTokenProvider {
    /** The current access token, or null when nobody is signed in. */
    fun getAccessToken(): String?
}
