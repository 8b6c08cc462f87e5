/*
 * Keeps one process-wide signed-in user and runs the login, sign-up, token refresh, asset
 * registration and logout flows against UserNetworkClient. Login and sign-up fetch a session id
 * and open LoginActivity with a URI built from it, then wait for a broadcast from the login page.
 * When that broadcast arrives, the manager fetches a beijing token and an access token, refreshes,
 * and parses the answer into a RenreriaUser that is written to UserPreferences. The cached user,
 * the loginStarted flag, the logout counter and a synchronized list of external listeners form the
 * shared state; the cached user is rebuilt lazily from the stored JSON web token. External
 * listeners hear about builds, most errors and logouts, and each return of the process to the
 * foreground checks whether the user info needs a refresh.
 */
package com.renreria.authentication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.renreria.authentication.client.UserNetworkClient
import com.renreria.authentication.config.UserConfiguration
import com.renreria.authentication.listeners.AccessTokenListener
import com.renreria.authentication.listeners.BuildUserListener
import com.renreria.authentication.listeners.RegisterAssetListener
import com.renreria.authentication.listeners.SessionGeneratedListener
import com.renreria.authentication.listeners.UserAuthenticationListener
import com.renreria.authentication.models.Asset
import com.renreria.authentication.models.RefreshAccessTokenResponse
import com.renreria.authentication.models.RenreriaUser
import com.renreria.authentication.prefs.UserPreferences
import com.renreria.authentication.utils.AuthLogger
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

/**
 * Built only through getInstance with the application context, and registered in init as an
 * observer of the whole process lifecycle.
 */
class UserManager private constructor(private val context: Context, userConfiguration: UserConfiguration) : DefaultLifecycleObserver {

    /**
     * Null when nothing is loaded yet or after logout; initUser fills it from the stored token,
     * and buildRenreriaUser replaces it.
     */
    private var renreriaUser: RenreriaUser? = null
    /**
     * One receiver per login or sign-up attempt; a new attempt unregisters and replaces the
     * previous one.
     */
    private var browserEventReceiver: BrowserEventReceiver? = null
    /**
     * Listener of the latest login or sign-up; the receiver passes it to checkLoginSession, and
     * nothing here resets it to null.
     */
    private var loginAuthenticationListener: UserAuthenticationListener? = null
    private val networkClient: UserNetworkClient
    private val executorService: ScheduledExecutorService
    private val userPrefs: UserPreferences
    /**
     * The notify methods copy this list under its own lock, so a listener that unregisters itself
     * during a callback does not disturb the loop.
     */
    private val externalAuthenticationListeners: MutableList<UserAuthenticationListener>
    /**
     * Blocks a second login or sign-up only while the session id request is in flight; both
     * callbacks clear it before the login page opens.
     */
    private var loginStarted = false
    // Bumped by logout, so a refresh answer that arrives after the logout is dropped.
    private val logoutGeneration = AtomicInteger()

    init {
        AuthLogger.debug(TAG, "UserManager initialized!!!")
        // If the process is already resumed, addObserver calls onResume at once, before the fields
        // below are set; refreshIfExpired then finds renreriaUser null and does nothing.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        networkClient = UserNetworkClient(userConfiguration)
        // One thread, so refresh tasks queued by refreshAccessToken run one at a time in the order
        // they were submitted.
        executorService = Executors.newSingleThreadScheduledExecutor()
        userPrefs = UserPreferences.getInstance(this.context)
        externalAuthenticationListeners = Collections.synchronizedList(mutableListOf<UserAuthenticationListener>())
    }

    enum class Error {
        ESTABLISHING_CONNECTION, GETTING_ACCESS_TOKEN, BUILDING_USER, USER_ID_NOT_FOUND, INVALID_USER_LOGIN_DATA, UNAUTHORIZED, INVALID_ACCESS_TOKEN, GENERATING_SESSION_ID
    }

    /**
     * Returns false when there is no active network at all, as well as when the active one is not
     * connected.
     */
    private fun isActiveNetworkAvailable(): Boolean {
        val connectivityManager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    /**
     * The receiver is registered before the session request, so it is already listening by the
     * time the login page opens. A call made while a session request is pending returns without
     * calling the listener.
     */
    fun login(userListener: UserAuthenticationListener) {
        if (loginStarted) return
        loginStarted = true
        AuthLogger.debug(TAG, "login() called with: userListener = [$userListener]")
        // Drops the receiver of an earlier attempt that never got an answer; the exception means
        // it was already unregistered.
        browserEventReceiver?.let { try { context.unregisterReceiver(it) } catch (ignored: IllegalArgumentException) { } }
        browserEventReceiver = BrowserEventReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_LOGIN_RESPONSE)
        // Not exported, so only broadcasts sent from inside this app reach the receiver.
        ContextCompat.registerReceiver(context, browserEventReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        loginAuthenticationListener = userListener
        networkClient.getSessionIdentifier(object : SessionGeneratedListener {
            override fun onSessionReceived(sessionId: String) {
                loginStarted = false
                startLoginWebClient(sessionId)
            }

            override fun onError(error: Error) {
                AuthLogger.debug(TAG, "getSessionIdentifier onError: $error")
                loginStarted = false
                try {
                    // No login page will open, so the receiver is removed here instead of in
                    // onReceive.
                    context.unregisterReceiver(browserEventReceiver)
                } catch (ignored: IllegalArgumentException) {

                } finally {
                    // In finally, so the caller hears the error even if unregistering throws;
                    // external listeners are not told of this error.
                    userListener.onError(error)
                }
            }
        })
    }

    /**
     * Same flow as login, but opens the sign-up URI; it shares loginStarted, so a login and a
     * sign-up cannot both be waiting for a session id.
     */
    fun signUp(userListener: UserAuthenticationListener) {
        if (loginStarted) return
        loginStarted = true
        AuthLogger.debug(TAG, "login() called with: userListener = [$userListener]")
        browserEventReceiver?.let { try { context.unregisterReceiver(it) } catch (ignored: IllegalArgumentException) { } }
        browserEventReceiver = BrowserEventReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_LOGIN_RESPONSE)
        ContextCompat.registerReceiver(context, browserEventReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        loginAuthenticationListener = userListener
        networkClient.getSessionIdentifier(object : SessionGeneratedListener {
            override fun onSessionReceived(sessionId: String) {
                loginStarted = false
                startSignUpWebClient(sessionId)
            }

            override fun onError(error: Error) {
                AuthLogger.debug(TAG, "getSessionIdentifier onError: $error")
                loginStarted = false
                try {
                    context.unregisterReceiver(browserEventReceiver)
                } catch (ignored: IllegalArgumentException) {

                } finally {
                    userListener.onError(error)
                }
            }
        })
    }

    /**
     * Works only on local state and calls no server. The counter is bumped first, so a refresh
     * already in flight cannot rebuild the user after prefs and the cached user are cleared.
     */
    fun logout(userListener: UserAuthenticationListener) {
        AuthLogger.debug(TAG, "logout() called")
        logoutGeneration.incrementAndGet()
        userPrefs.clear()
        renreriaUser = null
        userListener.onUserLogout()
        notifyExternalAuthListenersLogout()
    }

    /**
     * Exchanges a beijing token for an access token, then goes through the refresh path, which
     * builds the user and notifies everyone.
     */
    fun getAccessToken(beijingToken: String, userListener: UserAuthenticationListener) {
        networkClient.getAccessToken(beijingToken, object : AccessTokenListener {
            override fun onSuccess(responseAsStr: String) {
                refreshAccessTokenAsync(responseAsStr, userListener)
            }

            override fun onError(error: Error) {
                AuthLogger.debug(TAG, "getAccessToken onError: $error")
                userListener.onError(error)
                notifyExternalAuthListenersError(error)
            }
        })
    }

    /**
     * Only queues the work; the network check happens when the task runs on the executor thread.
     */
    fun refreshAccessToken(userOperationListener: BuildUserListener?) {
        executorService.execute(refreshTokenTask(userOperationListener))
    }

    /**
     * True when the refresh expiry falls before now plus offset, in the units of
     * currentTimeMillis. With offset 60000 and an expiry 30000 from now, 30000 is less than 60000,
     * so it returns true; with no user it returns false.
     */
    fun shouldRefreshToken(offset: Long = 0): Boolean {
        initUser()
        renreriaUser?.let { user ->
            return user.refreshExpirationDate < System.currentTimeMillis() + offset
        }
        return false
    }

    /**
     * Reports expired when no user can be loaded, so a missing user never counts as an active
     * session.
     */
    fun isSessionExpired(): Boolean {
        initUser()
        return renreriaUser?.hasLoginSessionExpired() ?: true
    }

    /**
     * When no user can be loaded, initUser rereads preferences on every call here.
     */
    fun hasActiveUser(): Boolean {
        initUser()
        return renreriaUser != null && !isSessionExpired()
    }

    /**
     * May load the user from preferences and, through refreshIfExpired, queue a background refresh
     * as a side effect.
     */
    fun getActiveUser(): RenreriaUser? {
        initUser()
        return renreriaUser
    }

    fun registerAuthenticationListener(listener: UserAuthenticationListener?) {
        // Null listeners and ones already present by equals are ignored, so a listener is notified
        // once per event.
        if (listener != null && !externalAuthenticationListeners.contains(listener)) {
            externalAuthenticationListeners.add(listener)
        }
    }

    fun unRegisterAuthenticationListener(listener: UserAuthenticationListener?) {
        if (listener != null) {
            externalAuthenticationListeners.remove(listener)
        }
    }

    fun clearExternalAuthenticationListeners() {
        externalAuthenticationListeners.clear()
    }

    /**
     * asset.asJson() must not return null, since the session callback dereferences it with !!.
     * Errors go only to userListener, not to external listeners.
     */
    fun registerAsset(asset: Asset, userListener: BuildUserListener) {
        val assetAsJson = asset.asJson()
        networkClient.getSessionIdentifier(object : SessionGeneratedListener {
            override fun onSessionReceived(sessionId: String) {
                onAssetSessionReceived(sessionId, assetAsJson!!, userListener)
            }

            override fun onError(error: Error) {
                userListener.onError(error)
            }
        })
    }

    /**
     * Blocking network call that does not run initUser, so it sends a null token if no user is
     * cached; the answer is returned as is and the cached user is not updated.
     */
    internal fun refreshAccessTokenSynchronous(): RefreshAccessTokenResponse {
        return networkClient.refreshAccessTokenSynchronous(renreriaUser?.jsonWebToken)
    }

    /**
     * Returns at once when a user is cached. A stored token that fails to parse is only printed,
     * so the user stays null and the next call tries again.
     */
    private fun initUser() {
        if (renreriaUser != null) return

        val preference = userPrefs.getJsonWebToken()
        preference?.let { jsonWebToken ->
            try {
                renreriaUser = RenreriaUser(jsonWebToken, userPrefs)
                // Writes the parsed info back before refreshIfExpired, which may queue a refresh
                // with no listener.
                userPrefs.updateUserInfo(renreriaUser!!)
                refreshIfExpired()
            } catch (e: RenreriaUser.UserException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * If parsing throws, the assignment never happens and the previous renreriaUser stays in
     * place. On success, the caller is told first, then external listeners, and then the stream
     * request is activated.
     */
    private fun buildRenreriaUser(responseAsStr: String, userListener: BuildUserListener?) {
        AuthLogger.debug(TAG, "buildRenreriaUser() called!")
        try {
            renreriaUser = RenreriaUser(responseAsStr, userPrefs)
            userPrefs.updateUserInfo(renreriaUser!!)
            AuthLogger.debug(TAG, "user created: $renreriaUser")
        } catch (ignored: RenreriaUser.UserException) {
            AuthLogger.debug(TAG, "exception during buildRenreriaUser: ")
            userListener?.onError(Error.BUILDING_USER)
            notifyExternalAuthListenersError(Error.BUILDING_USER)
            return
        }

        userListener?.onUserBuild(renreriaUser!!)
        notifyExternalAuthListenersLogin(renreriaUser!!)
        networkClient.activateStreamRequest(renreriaUser?.jsonWebToken)
    }

    /**
     * Runs after the login page answers: beijing token, then access token, then refresh and build.
     * Every failure and the access token success all kill the login session on the server.
     */
    private fun checkLoginSession(userListener: UserAuthenticationListener) {
        AuthLogger.debug(TAG, "checkLoginSession() called with: userListener = [$userListener]")
        networkClient.getBeijingToken(object : AccessTokenListener {
            override fun onSuccess(responseAsStr: String) {
                // Parse failures inside setBeijingToken are only printed, so the access token
                // request goes ahead anyway.
                setBeijingToken(responseAsStr)

                networkClient.getAccessToken(object : AccessTokenListener {
                    override fun onSuccess(responseAsStr: String) {
                        networkClient.killLoginSession()
                        refreshAccessTokenAsync(responseAsStr, userListener)
                    }

                    override fun onError(error: Error) {
                        AuthLogger.debug(TAG, "checkLoginSession onError: $error")
                        networkClient.killLoginSession()
                        userListener.onError(error)
                        notifyExternalAuthListenersError(error)
                    }
                })
            }

            override fun onError(error: Error) {
                AuthLogger.debug(TAG, "checkLoginSession onError: $error")
                networkClient.killLoginSession()
                userListener.onError(error)
                notifyExternalAuthListenersError(error)
            }
        })

    }

    /**
     * Needs renreriaUser to be set when the asset is registered, because the follow-up refresh
     * uses its token with !!; registerAsset does not load the user.
     */
    private fun onAssetSessionReceived(
        regAssetSession: String,
        assetAsJson: JSONObject,
        userListener: BuildUserListener
    ) {
        networkClient.registerAsset(assetAsJson, regAssetSession, object : RegisterAssetListener {
            override fun onAssetRegistered() {
                refreshAccessTokenAsync(renreriaUser!!.jsonWebToken, userListener)
            }

            override fun onError(error: Error) {
                userListener.onError(error)
            }
        })
    }

    /**
     * Offline, only the given listener hears ESTABLISHING_CONNECTION; when refreshIfExpired passes
     * null, nobody is told.
     */
    private fun refreshTokenTask(userOperationListener: BuildUserListener? = null): Runnable {
        return Runnable {
            if (isActiveNetworkAvailable()) {
                refreshAccessTokenAsync(renreriaUser?.jsonWebToken, userOperationListener)
            } else {
                userOperationListener?.onError(Error.ESTABLISHING_CONNECTION)
            }
        }
    }

    /**
     * The counter value is read before the request. For example, if 3 is read and a logout raises
     * it to 4 before success arrives, the answer is dropped; errors are still forwarded either
     * way.
     */
    internal fun refreshAccessTokenAsync(
            oldToken: String?,
            userOperationListener: BuildUserListener?
    ) {
        AuthLogger.debug(TAG, "refreshAccessToken() called")
        val generation = logoutGeneration.get()
        networkClient.refreshAccessToken(oldToken, object : AccessTokenListener {
            override fun onError(error: Error) {
                AuthLogger.debug(TAG, "refreshAccessToken onError: $error")
                userOperationListener?.onError(error)
                notifyExternalAuthListenersError(error)
            }

            override fun onSuccess(responseAsStr: String) {
                AuthLogger.debug(TAG, "refreshAccessToken onSuccess: $userOperationListener")
                if (generation != logoutGeneration.get()) return
                buildRenreriaUser(responseAsStr, userOperationListener)
            }
        })
    }

    /**
     * Only acts when a user is loaded and its updated info has expired; the result reaches only
     * external listeners, since no listener is passed.
     */
    private fun refreshIfExpired() {
        renreriaUser?.let { user ->
            if (user.hasUpdatedUserInfoExpired()) {
                refreshAccessToken(null)
            }
        }
    }

    private fun startLoginWebClient(sessionId: String) {
        AuthLogger.debug(TAG, "startLoginWebClient() called with: loginUri = [$sessionId]")
        val loginUri = networkClient.getLoginUri(sessionId)
        AuthLogger.debug(TAG, "login started on: $loginUri")
        startUserAuthenticationWebClient(loginUri)
    }

    private fun startSignUpWebClient(sessionId: String) {
        AuthLogger.debug(TAG, "startLoginWebClient() called with: loginUri = [$sessionId]")
        val signUpUri = networkClient.getSignUpUri(sessionId)
        AuthLogger.debug(TAG, "login started on: $signUpUri")
        startUserAuthenticationWebClient(signUpUri)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because context is the application context, not an
     * Activity. Login and sign-up both use the "loginUri" extra.
     */
    private fun startUserAuthenticationWebClient(loginUri: Uri) {
        val intent = Intent(context, LoginActivity::class.java)
        intent.putExtra("loginUri", loginUri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Internal, so other classes in this module can report errors to the external listeners.
     */
    internal fun notifyExternalAuthListenersError(error: Error) {
        synchronized(externalAuthenticationListeners) {
            externalAuthenticationListeners.toList().forEach { authListener ->
                authListener.onError(error)
            }
        }
    }

    private fun notifyExternalAuthListenersLogin(renreriaUser: RenreriaUser) {
        synchronized(externalAuthenticationListeners) {
            externalAuthenticationListeners.toList().forEach { authListener ->
                authListener.onUserBuild(renreriaUser)
            }
        }
    }

    private fun notifyExternalAuthListenersLogout() {
        synchronized(externalAuthenticationListeners) {
            externalAuthenticationListeners.toList().forEach { authListener ->
                authListener.onUserLogout()
            }
        }
    }

    // Waits for the login page's response, then checks the login session.
    private inner class BrowserEventReceiver : BroadcastReceiver() {
        /**
         * Unregisters itself on the first matching broadcast, so later responses for the same
         * attempt are ignored; finally makes sure the session check runs even if unregistering
         * throws.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == ACTION_LOGIN_RESPONSE && loginAuthenticationListener != null) {
                try {
                    context.unregisterReceiver(browserEventReceiver)
                } catch (ignored: IllegalArgumentException) {
                } finally {
                    checkLoginSession(loginAuthenticationListener!!)
                }
            }
        }
    }

    /**
     * Called on each return of the process to the foreground, and it does nothing when no user is
     * cached.
     */
    override fun onResume(owner: LifecycleOwner) {
        Log.d(TAG, "onEnterForeground refreshIfExpired()")
        refreshIfExpired()
    }

    /**
     * Any missing key or malformed JSON is only printed, and the stored beijing info stays as it
     * was.
     */
    internal fun setBeijingToken(responseAsStr: String) {
        try {
            val jsonObject = JSONObject(responseAsStr)
            val bejingToken = jsonObject.getString("bejingToken")
            val bejingId = jsonObject.getInt("beijingId")
            userPrefs.updateBeijingInfo(bejingToken, bejingId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Used both to send and to filter the login response broadcast; the receiver is not
         * exported, so only this app's broadcasts reach it.
         */
        private const val ACTION_LOGIN_RESPONSE = "com.renreria.cloud.authentication.LOGIN_RESPONSE"

        /**
         * Volatile, so the unlocked first read in getInstance sees a fully built instance.
         */
        @Volatile
        private var instance: UserManager? = null

        private val TAG: String by lazy { UserManager::class.java.simpleName }

        /**
         * Double-checked locking creates one instance. The configuration from the first call is
         * used, and later configurations are ignored.
         */
        @JvmStatic
        fun getInstance(context: Context, userConfiguration: UserConfiguration): UserManager {
            return instance ?: synchronized(this) {
                instance ?: UserManager(context.applicationContext, userConfiguration).also {
                    instance = it
                }
            }
        }
    }
}
