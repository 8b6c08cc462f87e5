// Stand-in for the Nimbus sign-in SDK's callback type (see NimbusAuthenticator).
package com.renreria.nimbus.authentication.listeners

import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.utils.AuthenticationError

interface AuthenticationListener<T> {
    fun onSuccess(result: T)
    fun onError(error: AuthenticationError, loginErrorResponse: AuthErrorResponse?)
}
