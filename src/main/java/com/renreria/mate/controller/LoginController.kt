/*
 * Coordinates sign-in through NimbusAuthenticator for the library screens. Callers wrap login
 * actions in checkIsLoginAllowed to debounce taps, and pass activity results to
 * resolveAuthenticationResult. They get the outcome through the listener set by subscribeForLogin.
 * A successful login either marks the legacy-account migration done or posts a one-shot LiveData
 * event asking for the migration screen. It then starts cloud sync, logs analytics, notifies the
 * listener and closes any migration dialog. The controller also shows the login dialog when nobody
 * is signed in, and at most one session-expired dialog at a time.
 */
package com.renreria.mate.controller

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renreria.mate.R
import com.renreria.mate.cloud.sync.CloudSyncScheduler
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.dialog.LibraryDialogFragment
import com.renreria.mate.enums.DialogType
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.listener.AppRemoteOperationListener
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.view.CustomDialog
import com.renreria.nimbus.authentication.NimbusAuthenticator

/**
 * The context must be a FragmentActivity, because onSuccessfulLogin casts it to reach the
 * activity's fragment manager.
 */
class LoginController(private val context: Context, private val fragmentManager: FragmentManager) {
    private val nimbusAuthenticator = NimbusAuthenticator
    /**
     * Only one listener is kept. A later subscribeForLogin replaces the earlier one.
     */
    private var loginRemoteOperationListener: AppRemoteOperationListener? = null
    private var cloudSyncScheduler: CloudSyncScheduler = CloudSyncSchedulerImpl.getInstance(context)
    private var firebaseAnalyticsUtils: FirebaseAnalyticsUtils? = FirebaseAnalyticsUtils.getInstance(context)

    /**
     * Holds the elapsedRealtime of the last accepted attempt. Starting at 0 lets the first attempt
     * through unless the device booted under two seconds ago.
     */
    private var lastLoginClickTime = 0L
    private var currentDialog: CustomDialog? = null

    /**
     * Written only here and exposed read-only below. The LiveDataEvent wrapper marks each request
     * as a single event.
     */
    private val migrationScreenRequestEvent = MutableLiveData<LiveDataEvent<Boolean>>()
    val migrationScreenRequestLiveData: LiveData<LiveDataEvent<Boolean>> = migrationScreenRequestEvent

    val isUserLoggedIn get() = nimbusAuthenticator.hasLoggedUser

    fun checkIsLoginAllowed(loginOperation: () -> Unit) {
        // Ignore login attempts made within two seconds of the previous one
        if (SystemClock.elapsedRealtime() - lastLoginClickTime < 2000) {
            return
        }
        // The time updates only on accepted attempts. For example, taps at 10.0 s, 11.5 s and 12.5
        // s: 11.5 is rejected and 12.5 runs, measured from 10.0.
        lastLoginClickTime = SystemClock.elapsedRealtime()

        loginOperation()
    }

    fun resolveAuthenticationResult(requestCode: Int, resultCode: Int) {
        // Results from other request codes and cancelled results are ignored, with no listener
        // call. A non-cancelled result with no signed-in user reports false.
        if (NimbusAuthenticator.isAuthenticationResult(requestCode, resultCode) && resultCode != Activity.RESULT_CANCELED) {
            if (nimbusAuthenticator.hasLoggedUser) {
                onSuccessfulLogin()
            } else {
                loginRemoteOperationListener?.onOperationCompleted(false)
            }
        }
    }

    fun subscribeForLogin(remoteOperationListener: AppRemoteOperationListener) {
        this.loginRemoteOperationListener = remoteOperationListener
    }

    /**
     * Returns true only when no user is signed in and the login dialog was requested.
     */
    fun showInkSpaceLoginDialog(): Boolean {
        var isLoginDialogVisible = false
        if (!isUserLoggedIn) {
            isLoginDialogVisible = true
            showLibraryDialogFragment(DialogType.INK_SPACE_LOGIN)
        }

        return isLoginDialogVisible
    }

    /**
     * Comparing with true also makes a null answer count as no legacy profile.
     */
    private fun userHasLegacyProfile() =
            nimbusAuthenticator.hasLoggedUser &&
                    (nimbusAuthenticator.hasLegacyUser() == true)

    /**
     * With a null userId nothing happens, and not even the listener is notified.
     */
    private fun onSuccessfulLogin() {
        val accountPreferences = Preferences.getInkspaceAccountPreferences(context)
        val userId = nimbusAuthenticator.userId

        if (userId != null) {
            nimbusAuthenticator.activateApplicationStream(MateConfiguration.getAppStream(), null)

            // Migration is marked complete when the user has no legacy profile or this user
            // already migrated. Otherwise the migration screen is requested and the flags stay
            // unset.
            if (!userHasLegacyProfile() || accountPreferences.isUserNimbusMigrationCompleted(userId)) {
                Preferences.getAppPreferences(context).isNimbusMigrationCompleted = true
                accountPreferences.setUserNimbusMigrationCompleted(userId)
            } else {
                migrationScreenRequestEvent.value = LiveDataEvent(true)
            }

            // Sync, analytics and the success callback run in both migration branches.
            cloudSyncScheduler.onLogin(userId)
            firebaseAnalyticsUtils?.makeSuccessfulLoginAnalyticsEvent("Library", "Email")
            loginRemoteOperationListener?.onOperationCompleted(true)

            (context as FragmentActivity)
                    .supportFragmentManager
                    .findFragmentByTag("migrationLogin")
                    ?.run {
                        (this as? DialogFragment)?.dismiss()
                    }

            // The initial login prompt is turned off only on this successful path.
            Preferences.getAppPreferences(context).setShowInitialLogin(false)
        }
    }

    private fun showLibraryDialogFragment(dialogType: DialogType) {
        LibraryDialogFragment.newInstance(dialogType).show(fragmentManager, LibraryDialogFragment::class.java.name)
    }

    fun showSessionExpiredDialog(onLoginAction: () -> Unit, onUseOfflineAction: () -> Unit) {

        // The guard keeps a second dialog from stacking on one already showing. Both buttons
        // dismiss and clear currentDialog, so the next call can build a new one.
        if (currentDialog?.isShowing == true) return

        currentDialog = CustomDialog.Builder(context)
                .setPositiveButtonClickListener(View.OnClickListener {
                    // The login tap still goes through the debounce, so a tap within two seconds
                    // of the last attempt closes the dialog without running onLoginAction.
                    checkIsLoginAllowed { onLoginAction() }
                    currentDialog?.dismiss()
                    currentDialog = null
                })
                .setNegativeButtonClickListener(View.OnClickListener {
                    onUseOfflineAction()
                    currentDialog?.dismiss()
                    currentDialog = null
                })
                .setTitleText(R.string.dialog_session_expired_title)
                .setDescriptionText(R.string.dialog_session_expired_description)
                .setCancelable(false)
                .setPositiveButtonText(R.string.dialog_session_expired_button_login)
                .setNegativeButtonText(R.string.dialog_session_expired_button_offline)
                .build()

        currentDialog?.show()
    }
}
