// Stand-in for the Nimbus sign-in SDK (com.renreria.nimbus.authentication), which has no public
// artifact: a plain stand-in with only the members the app calls. Nobody is signed in until a
// local account signs in on the stand-in server (StubServer); the session it hands back is kept
// in the shared preferences file "nimbus.auth". No legacy (pre-Nimbus) account exists here; the
// e-mail of a session the server refused (ended) is kept as legacyEmail, for signing in again.
// The sign-in screen is NimbusLoginActivity; the server's POST /nimbus/login checks the account.
package com.renreria.nimbus.authentication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import com.renreria.nimbus.authentication.listeners.AuthenticationListener
import com.renreria.nimbus.core.utils.AccessTokenProvider

object NimbusAuthenticator {

    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "userId"
    private const val KEY_EMAIL = "email"
    private const val KEY_ENDED_EMAIL = "endedEmail"
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("nimbus.auth", Context.MODE_PRIVATE)
    }

    val hasLoggedUser: Boolean
        get() = getNimbusAuthenticationToken() != null

    /** The signed-in account's id on the server. */
    val userGigiyaId: String?
        get() = prefs?.getString(KEY_USER_ID, null)

    val userId: String?
        get() = userGigiyaId

    val legacyUserId: String?
        get() = null

    val legacyEmail: String?
        get() = prefs?.getString(KEY_ENDED_EMAIL, null)

    fun hasLegacyUser(): Boolean = false

    /** The signed-in user's profile; the stand-in takes the country from the device's locale. */
    val profile: com.renreria.nimbus.authentication.models.user.Profile?
        get() = if (hasLoggedUser) com.renreria.nimbus.authentication.models.user.Profile(java.util.Locale.getDefault().country.lowercase(), userId) else null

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

    @JvmOverloads
    fun login(activity: Activity, email: String? = null, loginFromWebApp: Boolean = false, displayRegister: Boolean = false) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(loginIntent(activity, email, displayRegister), LOGIN_REQUEST_CODE)
    }

    /** The result comes back to the fragment's onActivityResult. */
    fun login(fragment: Fragment, signUp: Boolean = false) {
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(loginIntent(fragment.requireContext(), null, signUp), LOGIN_REQUEST_CODE)
    }

    private fun loginIntent(context: Context, email: String?, signUp: Boolean) =
            Intent(ACTION_LOGIN).setClass(context, NimbusLoginActivity::class.java)
                    .putExtra(NimbusLoginActivity.EXTRA_EMAIL, email).putExtra(NimbusLoginActivity.EXTRA_SIGN_UP, signUp)

    /** Keeps the session the server handed out for a signed-in account. */
    internal fun signedIn(token: String, userId: String, email: String) {
        prefs?.edit()?.putString(KEY_TOKEN, token)?.putString(KEY_USER_ID, userId)?.putString(KEY_EMAIL, email)
                ?.remove(KEY_ENDED_EMAIL)?.apply()
    }

    /** The server refused the session's token: the user stays, and signs in again with the e-mail. */
    internal fun sessionEnded() {
        prefs?.edit()?.putString(KEY_ENDED_EMAIL, prefs?.getString(KEY_EMAIL, null))?.apply()
    }

    fun logout(listener: AuthenticationListener<Boolean>) {
        prefs?.edit()?.clear()?.apply()
        listener.onSuccess(true)
    }

    /** The app's stream needs no activation on the stand-in server. */
    fun activateApplicationStream(stream: String, listener: AuthenticationListener<Boolean>?) {
        listener?.onSuccess(true)
    }

    /** A result of the sign-in screen that the user didn't cancel. */
    fun isAuthenticationResult(requestCode: Int, resultCode: Int): Boolean =
            requestCode == LOGIN_REQUEST_CODE && resultCode != Activity.RESULT_CANCELED
}
