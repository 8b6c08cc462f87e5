/*
 * Holds login state shared by the login fragments: the requested kind of authentication, a
 * disclaimer flag and a stream of wrapped login events. After the authenticator returns,
 * resolveAuthenticationResult checks that the result is an authentication result. If a user is
 * logged in, it activates the app stream, decides whether account migration is needed, notifies
 * the cloud sync scheduler, logs analytics and posts SUCCESS or SUCCESS_MIGRATION_NEEDED.
 * Otherwise it posts ERROR.
 */
package com.renreria.mate.pairing.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renreria.mate.cloud.sync.CloudSyncScheduler
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.nimbus.authentication.NimbusAuthenticator

class LoginViewModel(app: Application) : AndroidViewModel(app) {

    val disclaimerAccepted = MutableLiveData(false)

    /**
     * Private mutable source with a read-only public view, so only this class posts events.
     */
    private val _loginEvent = MutableLiveData<LiveDataEvent<LoginEvent>>()
    val loginEventLiveData: LiveData<LiveDataEvent<LoginEvent>> = _loginEvent

    private val cloudSyncScheduler: CloudSyncScheduler

    private val nimbusAuthenticator: NimbusAuthenticator
    private val firebaseAnalyticsUtils: FirebaseAnalyticsUtils?

    var requestedLoginType = LoginType.NONE
        /**
         * Changed only through requestLogin, requestSignUp and clearRequestLogin.
         */
        private set

    init {
        cloudSyncScheduler = CloudSyncSchedulerImpl.getInstance(app)
        nimbusAuthenticator = NimbusAuthenticator
        firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(app)
    }

    fun requestLogin() {
        requestedLoginType = LoginType.LOGIN
    }

    fun requestSignUp() {
        requestedLoginType = LoginType.SIGN_UP
    }

    fun clearRequestLogin() {
        requestedLoginType = LoginType.NONE
    }

    private fun userHasLegacyProfile(): Boolean {
        // Both checks must pass; without a logged-in user this is false even if a legacy user
        // exists.
        return nimbusAuthenticator.hasLoggedUser && NimbusAuthenticator.hasLegacyUser()
    }

    fun resolveAuthenticationResult(requestCode: Int, resultCode: Int) {
        // Request code 0 is rejected even when the authenticator accepts the pair.
        if (NimbusAuthenticator.isAuthenticationResult(requestCode, resultCode) && requestCode != 0) {
            if (nimbusAuthenticator.hasLoggedUser) {
                onSuccessfulLogin()
            } else {
                handleError()
            }
        }
    }

    private fun onSuccessfulLogin() {
        val inkspaceAccountPreferences = Preferences.getInkspaceAccountPreferences(getApplication())
        // If userId is null, no event is posted at all, neither success nor ERROR.
        nimbusAuthenticator.userId?.run {
            nimbusAuthenticator.activateApplicationStream(MateConfiguration.getAppStream(), null)

            // check, whether we ought to migrate user
            val loginEvent: LoginEvent = run {
                // Example: a legacy user whose per-user migration flag is unset gets
                // SUCCESS_MIGRATION_NEEDED, and nothing is written; otherwise the app-wide and
                // per-user flags are set, so the same user's next login yields SUCCESS.
                if (userHasLegacyProfile() && !inkspaceAccountPreferences.isUserNimbusMigrationCompleted(this)) {
                    LoginEvent.SUCCESS_MIGRATION_NEEDED
                } else {
                    Preferences.getAppPreferences(getApplication()).setNimbusMigrationCompleted(true)
                    inkspaceAccountPreferences.setUserNimbusMigrationCompleted(this)
                    LoginEvent.SUCCESS
                }
            }
            // Sync scheduling and analytics run before the event is posted, so observers react
            // after both.
            cloudSyncScheduler.onLogin(this)
            firebaseAnalyticsUtils?.makeSuccessfulLoginAnalyticsEvent(
                "Library",
                "Email"
            )
            // setValue must run on the main thread and delivers the event to active observers.
            _loginEvent.value = LiveDataEvent(loginEvent)
        }

    }

    private fun handleError() {
        _loginEvent.value = LiveDataEvent(LoginEvent.ERROR)
    }

    enum class LoginEvent {
        SUCCESS,
        SUCCESS_MIGRATION_NEEDED,
        ERROR
    }

    enum class LoginType {
        LOGIN,
        SIGN_UP,
        NONE
    }
}
