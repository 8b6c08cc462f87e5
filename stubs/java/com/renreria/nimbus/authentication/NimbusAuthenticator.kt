// Stand-in for the Nimbus sign-in SDK (com.renreria.nimbus.authentication), which has no public
// artifact: a plain stand-in with only the members the app calls. Nobody is signed in until a
// local account signs in on the stand-in server (StubServer); the session it hands back is kept
// in the shared preferences file "nimbus.auth". No legacy (pre-Nimbus) account exists here.
package com.renreria.nimbus.authentication

import android.content.Context
import android.content.SharedPreferences

object NimbusAuthenticator {

    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "userId"
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("nimbus.auth", Context.MODE_PRIVATE)
    }

    val hasLoggedUser: Boolean
        get() = getNimbusAuthenticationToken() != null

    /** The signed-in account's id on the server. */
    val userGigiyaId: String?
        get() = prefs?.getString(KEY_USER_ID, null)

    val legacyUserId: String?
        get() = null

    val legacyEmail: String?
        get() = null

    fun hasLegacyUser(): Boolean = false

    fun getNimbusAuthenticationToken(): String? = prefs?.getString(KEY_TOKEN, null)
}
