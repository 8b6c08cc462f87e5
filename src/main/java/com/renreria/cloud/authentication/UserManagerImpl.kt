/*
 * Keeps track of the signed-in user. Login fetches a session id, opens the login activity, and
 * waits for that activity's response broadcast. It then checks the login session and turns the
 * response into a token that builds the user. The user sits in a volatile field, is loaded lazily
 * from preferences, and is refreshed on a single-thread scheduler ahead of its refresh expiration.
 * A logout counter tags each refresh so that results arriving after logout are dropped. Outcomes
 * go to the caller's listener and to a synchronized list of external listeners.
 */
package com.renreria.cloud.authentication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import com.renreria.cloud.config.Configuration
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Collections
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal class UserManagerImpl(private val context: Context,
                               configuration: Configuration) : UserManager {

    /**
     * Guards against overlapping logins. It is reset only when the session id request finishes, so
     * calls made while that request is pending are ignored without any callback.
     */
    private var loginStarted = false
    /**
     * Held until the browser response arrives. checkLoginSession casts it to BuildUserListener, so
     * login callers must pass one.
     */
    private var loginAuthenticationListener: UserAuthenticationListener? = null

    init {
        AuthLogger.debug(TAG, "UserManager initialized!!!")
    }

    private val networkClient: UserNetworkClient = OkHttpUserNetworkClient(configuration)
    /**
     * Runs refreshes one at a time on a single thread. Each successful user build schedules the
     * next refresh, which forms a chain.
     */
    private val executorService: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val userPrefs: UserPreferences = UserPreferences.getInstance(context)

    /**
     * Volatile because it is read and written from scheduler tasks and network callbacks as well
     * as from the caller's thread.
     */
    @Volatile
    private var renreriaUser: RenreriaUserImpl? = null
    /**
     * Bumped by logout. refreshAccessToken captures the current value and drops a success if it
     * changed. For example, a refresh starts at 0, logout makes it 1, and the late response is
     * ignored, so the user is not rebuilt.
     */
    private val logoutGeneration = AtomicInteger()
    private var browserEventReceiver: BrowserEventReceiver? = null
    private val externalAuthenticationListeners = Collections.synchronizedList(mutableListOf<UserAuthenticationListener>())

    private val isActiveNetworkAvailable: Boolean
        get() {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo

            return activeNetwork != null && activeNetwork.isConnected
        }

    override fun login(userListener: UserAuthenticationListener) {
        if (!loginStarted) {
            loginStarted = true
            AuthLogger.debug(TAG, "login() called with: userListener = [" + userListener + "]")
            // Drops the receiver from an earlier attempt. The catch is needed because onReceive or
            // the session error path may already have unregistered it.
            browserEventReceiver?.let {
                try {
                    context.unregisterReceiver(it)
                } catch (e: IllegalArgumentException) {
                    // already unregistered after a response or an error
                }
            }
            browserEventReceiver = BrowserEventReceiver()
            //register browser event receiver
            val intentFilter = IntentFilter()
            intentFilter.addAction(LoginActivity.LOGIN_ACTION)
            intentFilter.addAction(LoginActivity.LOGIN_ACTION_RESPONSE)
            // From API 33 an export flag can be passed. NOT_EXPORTED keeps broadcasts from other
            // apps out of the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(browserEventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(browserEventReceiver, intentFilter)
            }

            loginAuthenticationListener = userListener

            // get session identifier
            networkClient.getSessionIdentifier(context, object : SessionGeneratedListener {
                override fun onSessionReceived(sessionId: String) {
                    // Reset before the browser opens, so a new login can be started while the
                    // browser is still showing.
                    loginStarted = false
                    startLoginWebClient(sessionId)
                }

                override fun onError(error: UserManager.Error) {
                    AuthLogger.debug(TAG, "getSessionIdentifier onError: $error")
                    loginStarted = false
                    // The browser will not open, so the receiver is removed now. The field still
                    // points to it, so the next login's unregister throws and lands in that catch.
                    context.unregisterReceiver(browserEventReceiver)
                    userListener.onError(error)
                }
            })
        }
    }


    private inner class BrowserEventReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // LOGIN_ACTION is also in the filter, but only the response action with a pending
            // listener starts the session check.
            if (action == LoginActivity.LOGIN_ACTION_RESPONSE &&
                    loginAuthenticationListener != null) {
                // Unregistered first, so a repeated response broadcast cannot start a second
                // check.
                context.unregisterReceiver(browserEventReceiver)
                checkLoginSession(loginAuthenticationListener!!)
            }
        }
    }

    /**
     * Asks the server about the login session. A non-null response is passed to refreshAccessToken
     * as the old token, and that call builds the user. The login session is killed on both success
     * and error. A null response ends the flow with no callback at all.
     */
    private fun checkLoginSession(userListener: UserAuthenticationListener) {
        AuthLogger.debug(TAG, "checkLoginSession() called with: userListener = [$userListener]")
        networkClient.checkLoginSession(object : AccessTokenListener {
            override fun onSuccess(responseAsStr: String?) {
                responseAsStr?.let {
                    networkClient.killLoginSession()
                    refreshAccessToken(responseAsStr, userListener as BuildUserListener)
                }
            }

            override fun onError(error: UserManager.Error) {
                AuthLogger.debug(TAG, "checkLoginSession onError: $error")
                networkClient.killLoginSession()
                userListener.onError(error)
                notifyExternalAuthListenersError(error)
            }
        })
    }

    /**
     * Reloads the stored user, then schedules its refresh. If loading failed, the user is null and
     * no refresh is scheduled here, but initUser has already queued a recovery refresh.
     */
    override fun onApplicationRelaunched() {
        AuthLogger.debug(TAG, "onApplicationRelaunched() called")
        initUser()
        scheduleRefreshTokenTask()
    }

    override fun logout(userListener: UserAuthenticationListener) {
        AuthLogger.debug(TAG, "logout() called")
        // Incremented before clearing state, so a refresh already in flight cannot rebuild the
        // user after logout.
        logoutGeneration.incrementAndGet()
        userPrefs.clear()
        renreriaUser = null
        userListener.onUserLogout()
        notifyExternalAuthListenersLogout()
    }

    //check the session also.
    override fun hasActiveUser(): Boolean {
        // Loads lazily. The result is true only when a user exists and its login session has not
        // expired. With no user, both this and isSessionExpired return false.
        initUser()
        return renreriaUser != null && !renreriaUser!!.hasLoginSessionExpired()
    }

    //check the session also.
    override fun isSessionExpired(): Boolean {
        initUser()
        return renreriaUser != null && renreriaUser!!.hasLoginSessionExpired()
    }

    override fun getActiveUser(): RenreriaUser? {
        initUser()
        return renreriaUser
    }

    override fun updateUserInfo(userListener: BuildUserListener) {
        // Needs an in-memory user with a token. Otherwise the non-null assertions throw
        // NullPointerException.
        refreshAccessToken(renreriaUser!!.jsonWebToken!!, userListener)
    }


    override fun registerAuthenticationListener(listener: UserAuthenticationListener?) {
        // Null listeners are ignored. Duplicates are kept, and each copy is notified.
        listener?.let{ externalAuthenticationListeners.add(listener) }
    }
    override fun unRegisterAuthenticationListener(listener: UserAuthenticationListener?) {
        listener?.let{ externalAuthenticationListeners.remove(listener) }
    }
    override fun clearExternalAuthenticationListeners() {
        externalAuthenticationListeners.clear()
    }


    /**
     * Gets a fresh session id, registers the asset with it, and then refreshes the token of the
     * current user.
     */
    override fun registerAsset(asset: Asset, userListener: BuildUserListener) {
        val assetAsJson = asset.asJson()
        networkClient.getSessionIdentifier(context, object : SessionGeneratedListener {
            override fun onSessionReceived(sessionId: String) {
                onAssetSessionReceived(sessionId, assetAsJson!!, userListener)
            }

            override fun onError(error: UserManager.Error) {
                userListener.onError(error)
            }
        })

    }

    private fun onAssetSessionReceived(regAssetSession: String, assetAsJson: JSONObject, userListener: BuildUserListener) {
        networkClient.registerAsset(regAssetSession, assetAsJson, object : RegisterAssetListener {
            override fun onAssetRegistered() {
                // The user is rebuilt from a fresh token after registration, and listeners are
                // notified through buildRenreriaUser.
                refreshAccessToken(renreriaUser!!.jsonWebToken!!, userListener)
            }

            override fun onError(error: UserManager.Error) {
                userListener.onError(error)
            }
        })
    }

    /**
     * Parses the response into a user. If parsing throws, the previous renreriaUser is kept and
     * only errors are reported. On success the user is stored and persisted first, then the next
     * refresh is scheduled, then listeners are told.
     */
    private fun buildRenreriaUser(responseAsStr: String, userListener: BuildUserListener?) {
        AuthLogger.debug(TAG, "buildRenreriaUser() called!")
        var user: RenreriaUserImpl? = null
        try {
            user = RenreriaUserImpl(responseAsStr, userPrefs)
            renreriaUser = user
            userPrefs.updateUserInfo(user)
            AuthLogger.debug(TAG, "user created: $user")
        } catch (e: RenreriaUserImpl.UserException) {
            AuthLogger.debug(TAG, "exception during buildRenreriaUser: ")
            userListener?.onError(UserManager.Error.BUILDING_USER)
            notifyExternalAuthListenersError(UserManager.Error.BUILDING_USER)
            return
        }

        scheduleRefreshTokenTask()
        userListener?.onUserBuild(user!!)
        notifyExternalAuthListenersLogin(user!!)
    }

    /**
     * Schedules the next refresh from the refresh expiration in ms. With expiry 60,000 ms away,
     * nextCall is 59,910 and the task runs after 59,910 − 4,000 = 55,910 ms. With expiry 2,000 ms
     * away, nextCall is 1,910, which is below the delta, so it runs after 1,910 ms. A negative
     * delay runs at once.
     */
    private fun scheduleRefreshTokenTask() {
        val user = renreriaUser
        AuthLogger.debug(TAG, "scheduleRefreshTokenTask() called | renreriaUser = $user")
        if (user != null) {
            val now = System.currentTimeMillis()
            val refreshExpirationDate = user.refreshExpirationDate
            //calculate call delta
            val nextCall = refreshExpirationDate - now - 90
            // An expired refresh token is retried after the recovery interval, which is 15 s.
            if (refreshExpirationDate < now) {
                //refresh token has already expired, retry after the recovery interval
                startRecoveryRefresh()
            } else {
                AuthLogger.debug(TAG, "scheduleRefreshTokenTask after [" + nextCall / 1000 + "] seconds!!!")
                if (nextCall < SERVER_CALL_DELTA) {
                    executorService.schedule(refreshTokenTask(), nextCall, TimeUnit.MILLISECONDS)
                } else {
                    executorService.schedule(refreshTokenTask(), nextCall - SERVER_CALL_DELTA, TimeUnit.MILLISECONDS)
                }
            }
        }
    }

    private fun startRecoveryRefresh() {
        executorService.schedule(refreshTokenTask(), RECOVERY_REFRESH_TOKEN_INTERVAL, TimeUnit.MILLISECONDS)

    }

    private fun refreshTokenTask(): Runnable {
        // Uses the in-memory token and falls back to the stored one. If neither exists, nothing is
        // sent and the chain stops.
        return Runnable { (renreriaUser?.jsonWebToken ?: userPrefs.jsonWebToken)?.let { refreshAccessToken(it, null) } }
    }

    private fun refreshAccessToken(oldToken: String, userOperationListener: BuildUserListener?) {
        AuthLogger.debug(TAG, "refreshAccessToken() called")
        // Captured before the request, so it can be compared with the counter when the response
        // arrives.
        val generation = logoutGeneration.get()
        networkClient.refreshAccessToken(oldToken, object : AccessTokenListener {
            override fun onSuccess(responseAsStr: String) {
                if (generation != logoutGeneration.get()) return
                buildRenreriaUser(responseAsStr, userOperationListener)
            }

            // Not gated by the logout counter. Every failure schedules another attempt after 15 s,
            // so a failing server is retried until a success rebuilds the user.
            override fun onError(error: UserManager.Error) {
                AuthLogger.debug(TAG, "refreshAccessToken onError: $error")
                startRecoveryRefresh()
                userOperationListener?.onError(error)
                notifyExternalAuthListenersError(error)
            }
        })
    }

    //load the RenreriaUser from the stored token
    private fun initUser() {
        // Only loads when no user is in memory. A token that fails to parse leaves the user null
        // and schedules a recovery refresh, which reads the stored token.
        if (renreriaUser == null) {
            val jsonWebToken: String? = userPrefs.jsonWebToken
            if (jsonWebToken != null) {
                try {
                    renreriaUser = RenreriaUserImpl(jsonWebToken, userPrefs)
                    userPrefs.updateUserInfo(renreriaUser!!)
                    refreshIfExpired()
                } catch (ex: RenreriaUserImpl.UserException) {
                    startRecoveryRefresh()
                    ex.printStackTrace()
                }
            }
        }
    }

    //check also if we should get a new renreria user JWT
    private fun refreshIfExpired() {
        // When the stored user info is stale, a refresh runs after 15 s instead of waiting for the
        // normal schedule.
        if (renreriaUser?.hasUpdatedUserInfoExpired() == true) {
            //do an early refresh
            startRecoveryRefresh()
        }
    }

    private fun startLoginWebClient(sessionId: String) {
        AuthLogger.debug(TAG, "startLoginWebClient() called with: loginUri = [$sessionId]")
        val loginUri = networkClient.getLoginUri(sessionId)

        AuthLogger.debug(TAG, "login started on: " + loginUri.toString())
        val loginIntent = Intent(LoginActivity.LOGIN_ACTION)
        loginIntent.putExtra(LoginActivity.LOGIN_URI, loginUri)
        // Needed because the context here need not be an Activity, and starting an activity from
        // such a context requires a new task.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(loginIntent)
    }

    private fun notifyExternalAuthListenersError(error: UserManager.Error) {
        // Iterating a synchronized list needs its lock. A listener that modifies this list during
        // the callback would cause a ConcurrentModificationException.
        synchronized(externalAuthenticationListeners) {
            for (current in externalAuthenticationListeners) {
                if(current != null) current.onError(error)
            }
        }
    }
    private fun notifyExternalAuthListenersLogin(renreriaUser: RenreriaUserImpl) {
        synchronized(externalAuthenticationListeners) {
            for (current in externalAuthenticationListeners) {
                if(current != null) current.onUserBuild(renreriaUser)
            }
        }
    }
    private fun notifyExternalAuthListenersLogout() {
        synchronized(externalAuthenticationListeners) {
            for (current in externalAuthenticationListeners) {
                if(current != null) current.onUserLogout()
            }
        }
    }

    private fun appendLogToFile(fileName: String, text: String) {
        val logDir = File(Environment.getExternalStorageDirectory(), "logs/mate/")
        if (!logDir.exists()) {
            val mkdirs = logDir.mkdirs()
            AuthLogger.debug(TAG, "make dirs:$mkdirs")
        }
        val logFile = File(logDir, fileName + ".log")

        // BufferedWriter for performance, true to set append to file flag
        try {
            val date = Date(System.currentTimeMillis())
            val buf = BufferedWriter(FileWriter(logFile, true))
            buf.append(date.toString())
            buf.append(TAG)
            buf.append(" | ")
            buf.append(text)
            buf.newLine()
            buf.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    companion object {
        private val TAG = UserManagerImpl::class.java.simpleName
        /**
         * Margin in ms taken off the delay so a refresh reaches the server before the token
         * expires.
         */
        private var SERVER_CALL_DELTA: Long = 4 * 1000
        /**
         * Delay in ms before retrying after a failed or impossible refresh, and before an early
         * refresh.
         */
        private var RECOVERY_REFRESH_TOKEN_INTERVAL: Long = 15 * 1000
    }
}
