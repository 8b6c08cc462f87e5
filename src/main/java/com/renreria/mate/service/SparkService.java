/*
 * Runs an Android service that drives the Spark connection. onStartCommand, or a client bound
 * through LocalBinder, calls activate. activate registers the service on the Spark communication
 * bus and then either starts the SparkController or schedules a reconnect. While autoConnect is
 * set, connection status events step through a chain of bus requests: application ID check,
 * connection confirmation, then page transfer. Failures schedule delayed reconnects through one
 * Handler message, which posts a connect event with the stored device address. The foreground
 * flag, set by goToForeground, decides whether transfer progress and results appear in the ongoing
 * notification, and deactivate undoes activate's registrations.
 */
package com.renreria.mate.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import androidx.core.app.NotificationCompat;

import com.renreria.mate.LibraryActivity;
import com.renreria.mate.NotificationActivity;
import com.renreria.mate.R;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.SparkConnectionStatusEvent;
import com.renreria.mate.event.SparkDisconnectActionEvent;
import com.renreria.mate.event.SparkErrorEvent;
import com.renreria.mate.event.SparkNoteTransferCompletedEvent;
import com.renreria.mate.event.SparkNoteTransferProgressEvent;
import com.renreria.mate.event.SparkRequestEvent;
import com.renreria.mate.persistence.Preferences;

import java.lang.ref.WeakReference;

public class SparkService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Boolean extra read by onStartCommand; when it is absent the value is false, so a plain start
     * does not reconnect.
     */
    public static final String EXTRA_AUTO_CONNECT = "shouldConnect";
    /**
     * Boolean extra read by onStartCommand; when it is absent the value is true, so a ready
     * controller is told to disconnect unless auto-connect was requested.
     */
    public static final String EXTRA_CLOSE_CURRENT_CONNECTION = "closeCurrentConnection";
    /**
     * The service listens for this broadcast action while active and calls deactivate when it
     * arrives.
     */
    public static final String ACTION_STOP_SERVICE = "com.renreria.mate.service.SparkService.deactivate";

    private static final String TAG = "SparkService";
    private static final boolean DEBUG = false;

    /**
     * What-code of the single delayed reconnect message; whether it is still queued is how a
     * pending reconnect is detected.
     */
    private static final int MSG_PENDING_RECONNECT = 1;

    /**
     * Used by startForeground and by every notify call, so progress and status updates replace the
     * one ongoing notification.
     */
    public static final int NOTIFICATION_ID = 101;

    private IBinder binder = new LocalBinder();
    private Handler handler;
    private SparkController sparkController;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set by activate and cleared by deactivate; it makes the bus and receiver registrations
     * happen once per activation.
     */
    private boolean active;
    /**
     * Replaced on each activate call; while false, status events neither advance the connection
     * chain nor schedule reconnects.
     */
    private boolean autoConnect;
    /**
     * True only after goToForeground has entered the foreground; the event handlers update the
     * notification only then.
     */
    private boolean foreground;

    /**
     * Hands in-process clients that bind the service instance itself, so they can call activate,
     * goToForeground or exitForeground.
     */
    public class LocalBinder extends Binder {
        public SparkService getService() {
            return SparkService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Stops the controller when clients unbind unless the service is in the foreground; returning
     * true makes the system call onRebind on a later bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (sparkController != null) {
            if(!foreground){
                sparkController.stop();
            }
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Uses the looper of the thread running onCreate and holds the service only weakly.
        handler = new ServiceHandler(this);

        // Paired with the unregister in onDestroy; while registered, background sync changes reach
        // onSharedPreferenceChanged.
        Preferences.getInstance(this).registerOnChangeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean autoConnect = intent.getBooleanExtra(EXTRA_AUTO_CONNECT, false);
        boolean closeCurrentConnection = intent.getBooleanExtra(EXTRA_CLOSE_CURRENT_CONNECTION, true);

        activate(autoConnect, closeCurrentConnection);

        // If the process is killed, the system restarts the service and redelivers this intent, so
        // activate runs again with the same extras.
        return START_REDELIVER_INTENT;
    }

    /**
     * Enters the foreground only when a device is paired and background sync is on, and returns
     * whether it did. Otherwise it leaves the foreground. If sync is off it also posts a
     * disconnect action. With sync on but no paired device it only drops the foreground.
     */
    public boolean goToForeground() {

        // Cleared first so that a failed check leaves the flag false even if the service was in
        // the foreground before.
        foreground = false;

        Preferences prefs = Preferences.getInstance(this);

        if (prefs.hasPairedDevice() && prefs.getDeviceBackgroundSyncEnabled()) {

            Notification notification = generateServiceNotification();
            startForeground(NOTIFICATION_ID, notification);

            foreground = true;

        } else {
            stopForeground(true);
            if (!prefs.getDeviceBackgroundSyncEnabled()) {
                EventBusProvider.getSparkCommunicationEventBus().post(new SparkDisconnectActionEvent(false));
            }
        }

        return foreground;
    }

    public void exitForeground() {
        stopForeground(true);
        foreground = false;
    }

    @Override
    public void onDestroy() {
        deactivate();

        Preferences.getInstance(this).unregisterOnChangeListener(this);
    }

    /**
     * Can run on every start command. autoConnect is replaced each time, but registration happens
     * only on the first call after a deactivate. With a ready controller it reconnects at once
     * when autoConnect is true, or posts a disconnect when closeCurrentConnection is true.
     * Otherwise it starts the controller, and the status events handled below do the rest.
     */
    public void activate(boolean autoConnect, boolean closeCurrentConnection) {
        this.autoConnect = autoConnect;

        if (!active) {
            active = true;

            EventBusProvider.getSparkCommunicationEventBus().register(this);
            registerReceiver(notificationBroadcastReceiver, new IntentFilter(ACTION_STOP_SERVICE));
        }

        sparkController = SparkController.getInstance(this);
        if (sparkController.isReady()) {
            if (this.autoConnect) {
                // A delay of 0 without reset; if a reconnect is already queued, that message keeps
                // its own timing.
                requestConnection(0, false);

            } else if (closeCurrentConnection) {
                EventBusProvider.getSparkCommunicationEventBus().post(new SparkDisconnectActionEvent(false));
            }
        } else {
            sparkController.start();
        }
    }

    private Notification generateServiceNotification() {
        String text = getString(R.string.spark_service_notification_text);
        NotificationCompat.Builder builder = getServiceNotificationBuilder(text, true);
        return builder.build();
    }

    /**
     * Builds the ongoing notification, which opens LibraryActivity. With resetBuilder it starts
     * from a new builder and adds the Stop action. Without it, the stored builder is reused, so an
     * earlier progress bar and the single Stop action stay while only the text changes. If no
     * builder exists yet, a new one is made, but without the Stop action.
     */
    private NotificationCompat.Builder getServiceNotificationBuilder(String text, boolean resetBuilder) {

        Intent notificationIntent = Intent.makeMainActivity(new ComponentName(this.getApplicationContext(),
                LibraryActivity.class));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (notificationBuilder == null || resetBuilder) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext());
        }

        notificationBuilder.setOngoing(true)
                .setLocalOnly(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentTitle(getResources().getString(R.string.application_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setColor(getResources().getColor(R.color.highlight))
                .setSmallIcon(R.drawable.ic_stat)
                .setWhen(0)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // Added only to a fresh builder, so repeated progress updates never stack extra Stop
        // actions.
        if (resetBuilder) {
            final PendingIntent dismissIntent = NotificationActivity.getDismissIntent(NOTIFICATION_ID, this.getApplicationContext());
            notificationBuilder.addAction(R.drawable.close_button, "Stop", dismissIntent);
        }

        return notificationBuilder;

    }

    /**
     * Reuses the current builder and sets a determinate bar; for example, page 2 of 5 gives max 5
     * and progress 2.
     */
    private Notification generatePageTransferProgressNotification(int currentPage, int pageCount) {
        String text = getString(R.string.note_transfer_progress_notification, currentPage, pageCount);
        NotificationCompat.Builder builder = getServiceNotificationBuilder(text, false);
        builder.setProgress(pageCount, currentPage, false);
        return builder.build();
    }

    /**
     * A fresh builder drops the transfer's progress bar; the text alone tells success or failure.
     */
    private Notification generatePageTransferFinishedNotification(boolean completed) {
        String text = completed ? getString(R.string.note_transfer_completed_notification) : getString(R.string.note_transfer_failed_notification);
        NotificationCompat.Builder builder = getServiceNotificationBuilder(text, true);
        return builder.build();
    }

    /**
     * Tears down only while active, so a stop broadcast followed by onDestroy runs it once;
     * unregisterReceiver would throw for a receiver that is not registered. It also cancels any
     * queued reconnect and leaves the foreground.
     */
    private void deactivate() {
        if (active) {
            active = false;
            sparkController.stop();
            handler.removeMessages(MSG_PENDING_RECONNECT);

            EventBusProvider.getSparkCommunicationEventBus().unregister(this);
            unregisterReceiver(notificationBroadcastReceiver);

            stopForeground(true);
        }
    }

    /**
     * Shows progress only while in the foreground. The pending-updates flag is set once a page
     * after the first arrives, or for a one-page transfer: page 1 of 3 leaves it alone, while page
     * 2 of 3 or page 1 of 1 sets it.
     */
    public void onEvent(SparkNoteTransferProgressEvent event) {

        if (foreground) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, generatePageTransferProgressNotification(event.currentPageNumber, event.pageCount));

            if (event.currentPageNumber > 1 || event.pageCount == 1) {
                Preferences.getInstance(this).setPendingBackgroundNoteUpdates(true);
            }
        }
    }

    /**
     * Shows the completed text only in the foreground, but always posts a disconnect action
     * carrying the current autoConnect value.
     */
    public void onEvent(SparkNoteTransferCompletedEvent event) {

        if (foreground) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, generatePageTransferFinishedNotification(true));
        }

        EventBusProvider.getSparkCommunicationEventBus().post(new SparkDisconnectActionEvent(autoConnect));
    }

    public void onEvent(SparkErrorEvent event) {

        if (foreground) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, generatePageTransferFinishedNotification(false));
        }

        // 5031 and 5040 do not trigger a disconnect request
        if ((event.errorCode != 5031) && (event.errorCode != 5040)) {
            EventBusProvider.getSparkCommunicationEventBus().post(new SparkDisconnectActionEvent(autoConnect));
        }
    }

    //NOTE - Spark Controller Event Listeners
    public void onEvent(SparkConnectionStatusEvent event) {
        // Each step acts only while autoConnect is on: INITIALIZED asks for the application ID
        // check, a matched ID asks for confirmation, and a confirmed or not-needed confirmation
        // starts the page transfer.
        switch (event) {
            case INITIALIZED:
                if (autoConnect) {
                    EventBusProvider.getSparkCommunicationEventBus().post(SparkRequestEvent.REQUEST_APPLICATION_ID_CHECK);
                }
                break;

            case DISCONNECTED:
                if (foreground) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID, generateServiceNotification());
                }
                // falls through to schedule a reconnect
            case CONNECTION_FAILED:
            case CONNECTION_REQUEST_FAILED:
                // Nothing changes if a reconnect is already queued; otherwise one is scheduled 3
                // seconds out.
                if (autoConnect && !hasPendingConnectionRequest()) {
                    requestConnection(3000L, false);
                }
                break;

            case CONNECTION_APPLICATION_ID_MATCHED:
                if (autoConnect) {
                    EventBusProvider.getSparkCommunicationEventBus().post(SparkRequestEvent.REQUEST_NO_CONNECTION_CONFIRMATION);
                }
                break;

            // A mismatch forgets the paired device and posts a sticky error, which a later
            // subscriber still receives. This service gets it too, and its error handler posts no
            // disconnect for that code. autoConnect is cleared, so no further steps or reconnects
            // follow until the next activate.
            case CONNECTION_APPLICATION_ID_MATCH_FAILED: {
                if (autoConnect) {
                    Preferences prefs = Preferences.getInstance(this);
                    if (prefs.hasPairedDevice()) {
                        prefs.forgetPairedDevice();
                        EventBusProvider.getSparkCommunicationEventBus().postSticky(new SparkErrorEvent(5040));
                    }

                    autoConnect = false;
                }
            }
            break;

            case CONNECTION_CONFIRMATION_NOT_NEEDED:
            case CONNECTION_CONFIRMED:
                if (autoConnect) {
                    EventBusProvider.getSparkCommunicationEventBus().post(SparkRequestEvent.START_PAGE_TRANSFER);
                }
                break;

            case CONNECTION_CONFIRMATION_REQUEST_FAILED:
                if (autoConnect) {
                    // Waits 30 seconds and, with resetTimer, replaces any sooner reconnect that is
                    // already queued.
                    requestConnection(30000L, true);
                }
                break;
        }
    }

    /**
     * When Bluetooth LE reports ready, asks for a reconnect 100 ms later unless one is already
     * queued.
     */
    public void onEvent(BluetoothLeServiceStatus event) {
        if (event == BluetoothLeServiceStatus.READY && autoConnect) {
            requestConnection(100L, false);
        }
    }

    /**
     * Handles the delayed reconnect message through a weak reference; a message that fires after
     * the service is gone is dropped and does not keep the service reachable.
     */
    private static class ServiceHandler extends Handler {
        private final WeakReference<SparkService> serviceReference;

        ServiceHandler(SparkService service) {
            serviceReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            SparkService service = serviceReference.get();
            if (service != null) {
                switch (msg.what) {
                    case MSG_PENDING_RECONNECT:
                        Preferences prefs = Preferences.getInstance(service);

                        String address = prefs.getDeviceAddress();

                        // Without a stored device address there is nothing to connect to, so the
                        // message is ignored.
                        if (address != null) {

                            EventBusProvider.getSparkCommunicationEventBus().post(new SparkConnectActionEvent(address, true));
                        }
                        break;
                }
            }
        }
    }

    private boolean hasPendingConnectionRequest() {
        return handler.hasMessages(MSG_PENDING_RECONNECT);
    }

    /**
     * Keeps at most one reconnect queued. Without resetTimer, an existing message keeps its delay:
     * a 3000 ms request while a 30000 ms one is queued leaves the 30000 ms one. With resetTimer,
     * the queued message is removed first.
     */
    private void requestConnection(long delay, boolean resetTimer) {
        if (resetTimer) {
            handler.removeMessages(MSG_PENDING_RECONNECT);
        }

        if (!handler.hasMessages(MSG_PENDING_RECONNECT)) {
            handler.sendEmptyMessageDelayed(MSG_PENDING_RECONNECT, delay);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("deviceBackgroundSyncEnabled")) {

            boolean backgroundSyncEnabled = sharedPreferences.getBoolean(key, false);

            if(backgroundSyncEnabled){

                // If already in the foreground, startForeground refreshes the notification;
                // enabling sync does not by itself enter the foreground.
                if(foreground){

                    Notification notification = generateServiceNotification();
                    startForeground(NOTIFICATION_ID, notification);
                }
                } else{
                    // Turning sync off leaves the foreground but stops neither the service nor the
                    // controller.
                    exitForeground();
                }
        }
    }

    /**
     * Registered in activate for ACTION_STOP_SERVICE only; deactivate detaches from the bus and
     * controller without stopping the service.
     */
    private BroadcastReceiver notificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch(action){
                case ACTION_STOP_SERVICE:
                    deactivate();
                    break;
            }
        }
    };

}
