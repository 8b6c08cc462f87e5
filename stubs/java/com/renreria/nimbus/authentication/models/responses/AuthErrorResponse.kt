// Stand-in for the Nimbus sign-in SDK's error body (see NimbusAuthenticator).
package com.renreria.nimbus.authentication.models.responses

data class AuthErrorResponse(val code: Int, val message: String?)
