// Stand-in for the Nimbus sign-in SDK's error kinds (see NimbusAuthenticator).
package com.renreria.nimbus.authentication.utils

enum class AuthenticationError { NETWORK_ERROR, INVALID_CREDENTIALS, UNKNOWN }
