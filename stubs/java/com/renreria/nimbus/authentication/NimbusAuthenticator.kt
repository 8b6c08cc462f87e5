// Stand-in for the Nimbus sign-in SDK (com.renreria.nimbus.authentication), which has no public
// artifact: a plain stand-in with only the members the app calls. Nobody is signed in until a
// local account signs in on the stand-in server (StubServer); the session it hands back is kept
// in the shared preferences file "nimbus.auth". No legacy (pre-Nimbus) account exists here.
package com.renreria.nimbus.authentication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.renreria.nimbus.core.utils.AccessTokenProvider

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

    /** Signs the Nimbus service requests with the session's token. */
    val nimbusAccessTokenProvider: AccessTokenProvider = object : AccessTokenProvider {
        override fun getAccessToken(): String? = getNimbusAuthenticationToken()
    }

    /** The legacy account's token; there is no legacy account here. */
    val legacyAccessToken: String?
        get() = null

    /** The action of the sign-in screen; its result comes back under LOGIN_REQUEST_CODE. */
    const val ACTION_LOGIN = "com.renreria.nimbus.authentication.LOGIN"
    private const val LOGIN_REQUEST_CODE = 0x4e31

    fun login(activity: Activity, email: String? = null, loginFromWebApp: Boolean = false) {
        val intent = Intent(ACTION_LOGIN).setPackage(activity.packageName)
                .putExtra("email", email).putExtra("loginFromWebApp", loginFromWebApp)
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE)
    }

    fun isAuthenticationResult(requestCode: Int, resultCode: Int): Boolean = requestCode == LOGIN_REQUEST_CODE
}
