/*
 * Runs a foreground service that keeps a connection to a stored device and shows its state in one
 * ongoing notification. A start command with ACTION_START_SERVICE posts the foreground
 * notification, registers the stop receiver and has DeviceConnectionController connect with the
 * saved device info. Any other start command tears the service down. File transfer events from
 * SmartpadBus and the app moving between foreground and background rewrite the same
 * NOTIFICATION_ID with plain, progress, result or Stop-button variants. Every teardown path goes
 * through cleanUp, which a flag limits to one run: onDestroy, the Stop broadcast, a cleared device
 * address and unmet connectivity preconditions.
 */
package com.renreria.mate.connectivity

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner
import com.renreria.mate.event.rxbus.FileTransferStatus
import com.renreria.mate.event.rxbus.FileTransferStatusEvent
import com.renreria.mate.event.rxbus.RxBusSubscriber
import com.renreria.mate.event.rxbus.SmartpadBus
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.utils.SharedPreferencesSubscriber
import com.renreria.mate.service.AppServiceManager
import com.renreria.smartpad.utils.Logger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

/**
 * As a LifecycleService this class is its own LifecycleOwner, so the LiveData observer, the
 * preferences subscriber and the connectivity receiver below can all bind to its lifecycle.
 */
class SmartpadService : LifecycleService() {

    companion object {
        private val TAG: String = SmartpadService::class.java.simpleName

        const val DEBUG = false
        const val NOTIFICATION_ID = 101

        const val NOTIFICATION_CHANNEL = "com.renreria.mate.connectivity.SmartpadService"
        /**
         * onStartCommand treats only this action as a request to run; every other action, or a
         * null intent, tears the service down.
         */
        const val ACTION_START_SERVICE = "com.renreria.mate.connectivity.SparkService.activate"
        /**
         * This action is both the filter of the runtime receiver and the broadcast fired by the
         * notification's Stop button.
         */
        const val ACTION_STOP_SERVICE = "com.renreria.mate.connectivity.SparkService.deactivate"
    }

    /**
     * Built with registerEventListener, which adds the file transfer subscription to the
     * CompositeDisposable it receives.
     */
    private val rxBusSubscriber: RxBusSubscriber = RxBusSubscriber(::registerEventListener)
    /**
     * Set at the end of cleanUp and never reset in this class, so teardown runs at most once per
     * service instance.
     */
    private var disposed = false
    @Volatile
    private var isForegroundOn = false

    private var notificationReceiverRegistered: Boolean = false
    /**
     * Becomes true when the app process stops, unless connectivity mode is 2. It decides whether
     * result and idle notifications get a Stop button.
     */
    private var isBackground: Boolean = false

    /**
     * Created lazily, but registerEventListeners already reads it in onCreate, so it exists from
     * creation onward.
     */
    private val connectionController: DeviceConnectionController by lazy { DeviceConnectionController(this) }

    private val connectivityChangeObserver = Observer<Boolean> {
        onConnectivityChanged(it)
    }

    private val onSharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        if (key == "deviceAddress" && preferences.getString(key, null) == null) {
            cleanUp()
            AppServiceManager.setServiceStopped()
        }
    }

    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var notificationManager: NotificationManager

    private var processLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            // When the app returns to the foreground, the notification is replaced by the variant
            // without a Stop button, but only while the service reports itself connected.
            if (SmartpadServiceState.isServiceConnected.value == true) {
                isBackground = false
                notificationManager.notify(
                    NOTIFICATION_ID,
                    getServiceNotificationBuilder(getString(R.string.spark_service_notification_text), false).build()
                )
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            // Connectivity mode 2 keeps the current notification while the app is in the background
            if (connectionController.connectivityMode == 2) {
                return
            }
            // The default background notification is cancelable, so it carries the Stop action.
            isBackground = true
            notificationManager.notify(NOTIFICATION_ID, getBackgroundNotification())
        }
    }

    override fun onCreate() {
        super.onCreate()

        Logger.LOG_ENABLED = DEBUG

        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // On API 26+ the channel must exist before startForeground posts to it.
        createNotificationChannel()

        ConnectivityStateChangeReceiver(this).bindToLifecycle(this)

        registerEventListeners()
        SharedPreferencesSubscriber(onSharedPreferenceChangeListener, Preferences.getDevicePreferences(this), lifecycle)
        // LifecycleRegistry replays onStart at once for a new observer if the process is already
        // started. Because isServiceConnected is set only on the next lines, that replay sees the
        // earlier value.
        ProcessLifecycleOwner.get().lifecycle.addObserver(processLifecycleObserver)
        // LiveData delivers its current value when the observer becomes active, so preconditions
        // that are already false stop the service soon after creation.
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.observe(this, connectivityChangeObserver)
        SmartpadServiceState.isServiceConnected.value = true
    }

    override fun onDestroy() {
        cleanUp()
        super.onDestroy()
    }

    private fun cleanUp() {
        if (disposed) return

        stopSelf()
        stopForeground(true)

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is why this flag is checked.
        if (notificationReceiverRegistered) {
            unregisterReceiver(notificationBroadcastReceiver)
            notificationReceiverRegistered = false
        }

        AppServiceManager.setServiceStopped()
        isForegroundOn = false

        // The controller's connection is closed before its bus subscription is dropped, and both
        // happen before the shared state is marked disconnected.
        connectionController.closeConnection()
        unregisterEventListeners()
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.removeObserver(connectivityChangeObserver)
        SmartpadServiceState.isServiceConnected.value = false
        ProcessLifecycleOwner.get().lifecycle.removeObserver(processLifecycleObserver)

        disposed = true
    }

    private fun registerEventListener(disposables: CompositeDisposable) {
        // Every FileTransferStatusEvent on the bus is routed to updateFileTransferStatus, and the
        // subscription lives in the given disposables.
        SmartpadBus.registerEventMainThread(FileTransferStatusEvent::class.java, Consumer {
            updateFileTransferStatus(it)
        }, disposables)
    }

    private fun registerEventListeners() {
        rxBusSubscriber.subscribe()
        connectionController.rxBusSubscriber.subscribe()
    }

    private fun unregisterEventListeners() {
        rxBusSubscriber.unsubscribe()
        connectionController.rxBusSubscriber.unsubscribe()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        // An existing channel is reused as is, so a change to its name or importance here does not
        // reach channels that were already created.
        val channel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL)
        if (channel != null) {
            return
        }

        // Low importance shows the notification without sound.
        val importance = NotificationManager.IMPORTANCE_LOW

        val mChannel = NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.notification_channel_name), importance)

        notificationManager.createNotificationChannel(mChannel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // After a START_STICKY restart the system delivers a null intent, which fails this check
        // and makes the service clean up instead of reconnecting.
        if (intent?.action == ACTION_START_SERVICE) {
            initNotification()
            initializeController()
        } else {
            cleanUp()
        }

        return START_STICKY
    }

    private fun initializeController() {
        val inkDeviceInfo = Preferences.getDevicePreferences(this).inkDeviceInfo
        // With no stored device info, the foreground notification is still shown but no connection
        // is attempted.
        if (inkDeviceInfo != null) {
            // Mode 1 is set before connecting; processLifecycleObserver.onStop checks this field
            // for mode 2.
            connectionController.connectivityMode = 1
            connectionController.connectDevice(inkDeviceInfo)
        }
    }

    private fun initNotification() {
        startForeground(NOTIFICATION_ID, generateServiceNotification())
        isForegroundOn = true

        if (!notificationReceiverRegistered) {
            registerReceiver(notificationBroadcastReceiver, IntentFilter(ACTION_STOP_SERVICE))
            notificationReceiverRegistered = true
        }
    }

    private fun generateServiceNotification(): Notification {
        notificationBuilder = getServiceNotificationBuilder(getString(R.string.spark_service_notification_text), false)
        return notificationBuilder.build()
    }

    private fun getServiceNotificationBuilder(contentText: String, cancelable: Boolean): NotificationCompat.Builder {
        // Tapping the notification launches the app's launcher activity in its own task.
        var notificationIntent: Intent? = packageManager.getLaunchIntentForPackage("com.renreria.mate")
        notificationIntent?.setPackage(null)
        notificationIntent?.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        val intent: PendingIntent
        // API 31+ requires an explicit mutability flag. Request code 0 makes each rebuild target
        // the same PendingIntent.
        if (Build.VERSION.SDK_INT >= 31) {
            intent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            intent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // An ongoing notification cannot be swiped away, and a local-only one is not bridged to
        // other devices. The channel's low importance outweighs PRIORITY_MAX on API 26+.
        notificationBuilder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL)
                .setOngoing(true)
                .setLocalOnly(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentTitle(resources.getString(R.string.application_name))
                .setContentText(contentText)
                .setContentIntent(intent)
                .setColor(ContextCompat.getColor(applicationContext, R.color.primary_color))
                .setSmallIcon(R.drawable.ic_stat)
                .setWhen(0)
                .setPriority(NotificationCompat.PRIORITY_MAX)

        // Only cancelable builds get the Stop action.
        if (cancelable) {
            addStopAction(applicationContext, notificationBuilder)
        }

        return notificationBuilder
    }

    private fun addStopAction(context: Context, notificationBuilder: NotificationCompat.Builder) {
        val intent: PendingIntent
        if (Build.VERSION.SDK_INT >= 31) {
            // Sends the stop broadcast that notificationBroadcastReceiver handles, which leads to
            // cleanUp.
            intent = PendingIntent.getBroadcast(context, 0, Intent(SmartpadService.ACTION_STOP_SERVICE), PendingIntent.FLAG_IMMUTABLE)
        } else {
            intent = PendingIntent.getBroadcast(context, 0, Intent(SmartpadService.ACTION_STOP_SERVICE), PendingIntent.FLAG_UPDATE_CURRENT)
        }

        notificationBuilder.addAction(R.drawable.btn_cancel, "Stop", intent)
    }

    private fun getProgressNotification(currentPage: Int, totalPages: Int): Notification {
        val contentText = getString(R.string.note_transfer_progress_notification, currentPage, totalPages)
        val builder = getServiceNotificationBuilder(contentText, false)
                .setProgress(totalPages, currentPage, false)

        return builder.build()
    }

    private fun getFinishNotification(isSuccess: Boolean): Notification {
        val contentText = if (isSuccess) {
            getString(R.string.note_transfer_completed_notification)
        } else {
            getString(R.string.note_transfer_failed_notification)
        }
        // A finished or failed transfer gets a Stop button only while the app is in the
        // background.
        return getServiceNotificationBuilder(contentText, isBackground).build()
    }

    /**
     * Defaults to cancelable; the IDLE branch passes isBackground instead.
     */
    private fun getBackgroundNotification(cancelable: Boolean = true): Notification {
        return getServiceNotificationBuilder(getString(R.string.spark_service_notification_text), cancelable).build()
    }

    /**
     * Registered in initNotification and unregistered in cleanUp; it acts only on
     * ACTION_STOP_SERVICE.
     */
    private val notificationBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                SmartpadService.ACTION_STOP_SERVICE -> {
                    cleanUp()
                    AppServiceManager.setServiceStopped()
                }
            }
        }
    }

    private fun updateFileTransferStatus(smartpadFileTransferStatusEvent: FileTransferStatusEvent) {
        val status = smartpadFileTransferStatusEvent.status
        when (status) {
            // The event's pageCount is passed as the total, so currentPage/pageCount drive the
            // bar.
            FileTransferStatus.IN_PROGRESS -> updateProgressNotification(smartpadFileTransferStatusEvent.currentPage, smartpadFileTransferStatusEvent.pageCount)
            FileTransferStatus.FINISHED -> {
                notificationManager.notify(NOTIFICATION_ID, getFinishNotification(true))
            }
            FileTransferStatus.FAILED -> {
                notificationManager.notify(NOTIFICATION_ID, getFinishNotification(false))
            }
            FileTransferStatus.IDLE -> {
                // After a transfer, IDLE restores the plain text. In the foreground (isBackground
                // false) it has no Stop button; in the background it has one.
                notificationManager.notify(NOTIFICATION_ID, getBackgroundNotification(isBackground))
            }
        }
    }

    private fun updateProgressNotification(currentPage: Int, fileCount: Int) {
        val notification = getProgressNotification(currentPage, fileCount)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun onConnectivityChanged(areConditionsSatisfied: Boolean) {
        // A true value does nothing here; once stopped, the service is not restarted by this
        // observer.
        if (!areConditionsSatisfied) {
            cleanUp()
        }
    }

}
