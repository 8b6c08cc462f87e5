package com.renreria.mate

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.location.LocationManager
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import androidx.appcompat.app.AppCompatActivity
import com.renreria.mate.controller.EventBusProvider
import com.renreria.mate.event.SparkSetup
import com.renreria.mate.listener.AppRemoteOperationListener
import com.renreria.mate.permissions.PermissionHandler
import com.renreria.mate.permissions.Permissions
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.service.AppServiceManager
import com.renreria.mate.util.Utils
import com.renreria.nimbus.authentication.NimbusAuthenticator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Base of the app's screens: orientation, event bus registration, sign-in, runtime permissions
 * and the Bluetooth switch-on request.
 */
open class BaseActivity : AppCompatActivity(), PermissionHandler {

    @JvmField
    protected val appEventBus: EventBus = EventBusProvider.getAppEventBus()

    protected val nimbusAuthenticator = NimbusAuthenticator

    protected var firebaseAnalyticsUtils: FirebaseAnalyticsUtils? = null

    /** Which smartpad notifications the overlay of this screen shows. */
    protected open val notificationOverlayFlags: Int get() = 0

    private var loginListener: AppRemoteOperationListener? = null
    private var pendingPermissions: Permissions? = null

    /** Phones stay in portrait; tablets follow the device. */
    protected open fun setOrientation() {
        requestedOrientation = if (resources.configuration.smallestScreenWidthDp >= 600 ||
                resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** Whether notes may be transferred from the smartpad while this screen is shown. */
    protected open fun isNoteTransferAllowed(): Boolean = false

    /** Whether the smartpad connection stays open while this screen is shown. */
    protected open fun keepConnectionOpen(): Boolean = false

    /** A paired pad's service runs whenever a screen of the app is shown, so its pages arrive after a restart too. */
    override fun onStart() {
        super.onStart()
        AppServiceManager.startSmartpadService(this, Utils.isBluetoothEnabled(this))
    }

    /** Sets up the overlay that shows smartpad notifications ([notificationOverlayFlags]). */
    protected open fun initializeNotificationOverlay() {
    }

    // A subscriber may be registered again (onCreate and onStart) or unregistered twice: EventBus
    // itself throws on a second register.
    fun registerEventBusListener(listener: Any, eventBus: EventBus) {
        if (!eventBus.isRegistered(listener)) {
            eventBus.register(listener)
        }
    }

    fun registerStickyEventBusListener(listener: Any, eventBus: EventBus) {
        registerEventBusListener(listener, eventBus)
    }

    fun unregisterEventBusListener(listener: Any, eventBus: EventBus) {
        if (eventBus.isRegistered(listener)) {
            eventBus.unregister(listener)
        }
    }

    protected fun isUserLoggedIn(): Boolean = nimbusAuthenticator.hasLoggedUser

    /** Starts the sign-in; the listener is told when it ends with a signed-in user. */
    open fun performLogin(listener: AppRemoteOperationListener) {
        subscribeForLogin(listener)
        nimbusAuthenticator.login(this)
    }

    open fun subscribeForLogin(listener: AppRemoteOperationListener) {
        loginListener = listener
    }

    override fun requestPermission(permissions: Permissions) {
        pendingPermissions = permissions
        permissions.requestPermissionWithExplanation(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        pendingPermissions?.onRequestPermissionsResult(this, requestCode, arrayOf(*permissions), grantResults)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            EventBusProvider.getBluetoothEventBus().post(
                    if (resultCode == RESULT_OK) SparkSetup.BluetoothStatusEvent.ENABLE_REQUEST_SUCCEEDED
                    else SparkSetup.BluetoothStatusEvent.ENABLE_REQUEST_FAILED)
        } else if (NimbusAuthenticator.isAuthenticationResult(requestCode, resultCode) && resultCode != RESULT_CANCELED) {
            loginListener?.onOperationCompleted(nimbusAuthenticator.hasLoggedUser)
        }
    }

    /** Asks the user to switch Bluetooth on when it is off (the outcome comes back as a BluetoothStatusEvent). */
    fun sendEnableBluetoothRequestIfNeeded() {
        onEvent(SparkSetup.BluetoothActionEvent.REQUEST_ENABLE)
    }

    /** Opens the location settings when location is off, which a device scan needs. */
    fun displayLocationSettingsRequestIfNeeded() {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager?
        if (locationManager != null && !LocationManagerCompat.isLocationEnabled(locationManager)) {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }

    /** The Bluetooth state reaches the screen before the controllers (priority 3). */
    @Subscribe(priority = 3)
    fun onEvent(event: SparkSetup.BluetoothStatusEvent) {
    }

    /** Asks the user to switch Bluetooth on; the outcome is posted as a BluetoothStatusEvent. */
    @Subscribe
    fun onEvent(event: SparkSetup.BluetoothActionEvent) {
        if (event == SparkSetup.BluetoothActionEvent.REQUEST_ENABLE) {
            val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
            if (adapter?.isEnabled == true) {
                EventBusProvider.getBluetoothEventBus().post(SparkSetup.BluetoothStatusEvent.ALREADY_ENABLED)
            } else {
                @Suppress("DEPRECATION")
                startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH)
            }
        }
    }

    companion object {
        private const val REQUEST_ENABLE_BLUETOOTH = 0x0b7e
    }
}
