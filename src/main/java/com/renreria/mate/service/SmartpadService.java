/*
 * Runs as a started, never-bound Android service that keeps a SparkController alive in the
 * foreground and reflects its work in one ongoing notification. An ACTION_START_SERVICE intent
 * builds the controller, goes foreground and registers a receiver for the notification's stop
 * broadcast. A stop intent, that broadcast, a stop event or a disabled-Bluetooth event ends the
 * service. Subscribed from onCreate to the spark-communication and Bluetooth event buses, it
 * rewrites the notification on transfer progress, completion, errors and app background or
 * foreground changes, and schedules delayed connection requests guarded by
 * requestConnectionHandler. cleanUp releases the bus registrations on every call, but the
 * controller, receiver and foreground state only once.
 */
package com.renreria.mate.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.renreria.mate.R;
import com.renreria.mate.connectivity.SmartpadServiceState;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.AppToBackgroundEvent;
import com.renreria.mate.event.AppToForegroundEvent;
import com.renreria.mate.event.RequestConnectionEvent;
import com.renreria.mate.event.SparkConnectionStatusEvent;
import com.renreria.mate.event.SparkDisconnectActionEvent;
import com.renreria.mate.event.SparkErrorEvent;
import com.renreria.mate.event.SparkNoteTransferCompletedEvent;
import com.renreria.mate.event.SparkNoteTransferProgressEvent;
import com.renreria.mate.event.SparkSetup;
import com.renreria.mate.event.SparkStopServiceActionEvent;
import com.renreria.mate.event.SparkWriteNameEvent;
import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.smartpad.enums.DeviceType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SmartpadService extends Service
{
	static final boolean DEBUG = false;
	private static final String TAG = SmartpadService.class.getSimpleName();
	public static final String ACTION_STOP_SERVICE = "com.renreria.mate.service.SparkService.deactivate";
	public static final String ACTION_START_SERVICE = "com.renreria.mate.service.SparkService.activate";
	public static final String ACTION_CHANGE_AUTO_CONNECT = "com.renreria.mate.service.SparkService.autoconnect";
	public static final String FIRMWARE_VERSION = "C160923a";
	public static final String FIRMWARE_FILE_NAME = "Columbia_MCU_"+ FIRMWARE_VERSION +".bin";
	public static final String FIRMWARE_FILE_EXTENSION = ".bin";
	public static final String COLUMBIA_FIRMWARE_PREFIX = "Columbia_MCU_";
	public static final int NOTIFICATION_ID = 101;
	public static final String NOTIFICATION_CHANNEL = "com.renreria.mate.service.SmartpadService";
	public static final String EXTRA_BT_STATE_ENABLED = "bluetoothStateEnabled";
	public static final String EXTRA_CLOSE_CURRENT_CONNECTION = "closeCurrentConnection";

	public static final boolean FORCE_SHOW_FIRMWARE_UPDATE = false;

	private SparkController sparkController;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Set by the app background and foreground events; it decides whether a finished transfer's
	 * notification offers a Stop action. It is volatile because event handlers may run on other
	 * threads than onStartCommand.
	 */
	private volatile boolean isBackground = false;
	/**
	 * True from startForeground in initializeController until a stop path clears it; on a repeated
	 * start with Bluetooth enabled it makes onStartCommand drop the current controller so a fresh
	 * one is built.
	 */
	private volatile boolean isForegroundOn = false;

	private EventBus sparkEventBus;
	private DevicePreferences devicePreferences;
	/**
	 * Non-null while a delayed connection request is scheduled or awaiting its outcome; see
	 * requestConnection.
	 */
	private Handler requestConnectionHandler = null;

	@Override public void onCreate()
	{
		super.onCreate();

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		createNotificationChannel();
		sparkEventBus = EventBusProvider.getSparkCommunicationEventBus();
		devicePreferences = Preferences.getDevicePreferences(this);

		// Registration happens once per service instance, before any start intent, so handlers can
		// fire while sparkController is still null.
		sparkEventBus.register(this);
		EventBusProvider.getBluetoothEventBus().register(this);
	}

	@Nullable @Override public IBinder onBind(Intent intent)
	{
		// Returning null means clients can only start this service, never bind to it.
		return null;
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(action != null)
			{
				if(action.equals(ACTION_START_SERVICE))
				{
					// The extra defaults to false, so a start intent without it never rebuilds an
					// existing controller and only schedules a connection request.
					boolean isBtEnabled = intent.getBooleanExtra(EXTRA_BT_STATE_ENABLED, false);
					if(isForegroundOn && isBtEnabled)
					{
						// Nulling the controller makes initializeController create a new one and
						// call startForeground again instead of just requesting a connection.
						sparkController.deactivate();
						sparkController = null;
					}
					initializeController();
				}
				else if(action.equals(ACTION_STOP_SERVICE))
				{
					// Cleared here as well because cleanUp resets the flag only when a controller
					// exists.
					isForegroundOn = false;
					cleanUp();
					this.stopSelf();
					AppServiceManager.setServiceStopped();
				}
			}
			else
			{
				// A start intent without an action stops the service rather than leaving it
				// running without a controller.
				stopSelf();
				AppServiceManager.setServiceStopped();
			}
		}
		else
		{
			stopSelf();
			AppServiceManager.setServiceStopped();
		}

		if(intent != null && intent.getAction() != null)
		{
		}
		else
		{
			this.stopSelf();
			AppServiceManager.setServiceStopped();
		}

		// START_STICKY asks the system to recreate the service after it is killed; that restart
		// arrives with a null intent, which the branches above turn into a stop.
		return START_STICKY;
	}

	private void initializeController()
	{
		// An existing controller is reused and only a new connection attempt is scheduled.
		if(sparkController != null)
		{
			requestConnection();
		}
		else
		{
			sparkController = new SparkController(getApplicationContext());
			sparkController.start();
			// The first notification carries no Stop action; later events replace it under the
			// same NOTIFICATION_ID.
			startForeground(NOTIFICATION_ID, generateServiceNotification());
			isForegroundOn = true;

			// The receiver is registered only here and unregistered only in cleanUp while a
			// controller exists, keeping the two calls paired.
			registerReceiver(notificationBroadcastReceiver, new IntentFilter(ACTION_STOP_SERVICE));
		}
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		// cleanUp may already have run for ACTION_STOP_SERVICE; its null check on the controller
		// makes this second call skip the receiver and foreground steps.
		cleanUp();
		AppServiceManager.setServiceStopped();
	}

	private void createNotificationChannel()
	{
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Looking the channel up first makes repeated onCreate calls leave an existing channel
			// untouched.
			NotificationChannel channel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL);
			if(channel == null)
			{
				CharSequence name = getString(R.string.notification_channel_name);
				int importance = NotificationManager.IMPORTANCE_LOW;
				NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL, name, importance);
				// Register the channel with the system. You can't change the importance
				// or other notification behaviors after this.
				notificationManager.createNotificationChannel(mChannel);
			}
		}
	}

	private Notification generateServiceNotification()
	{
		String notificationText = getString(R.string.spark_service_notification_text);
		notificationBuilder = getServiceNotificationBuilder(notificationText, false);
		return notificationBuilder.build();
	}

	private NotificationCompat.Builder getServiceNotificationBuilder(String text, boolean addStopAction)
	{
		Intent notificationIntent = getPackageManager().getLaunchIntentForPackage("com.renreria.mate");
		notificationIntent.setPackage(null);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		Context context = getApplicationContext();
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
		// update it in place.
		PendingIntent pendingIntentMainActivity = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The builder is kept in a field and reused, so settings and actions from earlier calls
		// persist; asking for a Stop action starts a fresh builder so actions do not pile up, and
		// callers that want no action clear mActions themselves.
		if(notificationBuilder == null || addStopAction)
		{
			notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL);
		}

		// setProgress(0, 0, false) removes any bar left on the reused builder by an earlier
		// progress notification.
		notificationBuilder.setOngoing(true).setLocalOnly(true)
				.setCategory(NotificationCompat.CATEGORY_SERVICE).setContentTitle(getResources().getString(R.string.application_name))
				.setContentText(text)
				.setContentIntent(pendingIntentMainActivity).setColor(getResources().getColor(R.color.highlight))
				.setSmallIcon(R.drawable.ic_stat)
				.setWhen(0)
				.setProgress(0, 0, false)
				.setPriority(Notification.PRIORITY_MAX);

		if(addStopAction)
		{
			addStopAction(context, notificationBuilder);
		}

		return notificationBuilder;
	}

	private void addStopAction(Context context, NotificationCompat.Builder notificationBuilder)
	{
		Intent cancelIntent = new Intent(ACTION_STOP_SERVICE);
		// The broadcast carries ACTION_STOP_SERVICE, the action notificationBroadcastReceiver
		// listens for.
		PendingIntent cancelPi = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.addAction(R.drawable.btn_cancel, "Stop", cancelPi);
	}

	private Notification getProgressNotification(int currentPageNumber, int pageCount)
	{
		String progressText = getString(R.string.note_transfer_progress_notification, currentPageNumber ,pageCount);
		NotificationCompat.Builder builder = getServiceNotificationBuilder(progressText, false);
		// Example: page 2 of 5 shows a bar filled to 2 of 5, with both numbers in the text.
		builder.setProgress(pageCount, currentPageNumber, false);
		// Clearing actions removes a Stop action a background notification may have left on the
		// shared builder, so it is hidden during a transfer.
		builder.mActions.clear();
		return builder.build();
	}

	private Notification getFinishNotification(boolean success)
	{
		String finishText = success ?
				getString(R.string.note_transfer_completed_notification) :
				getString(R.string.note_transfer_failed_notification);
		// The Stop action is offered only while the app is in the background.
		NotificationCompat.Builder builder = getServiceNotificationBuilder(finishText, isBackground);

		return builder.build();
	}

	private Notification getBackgroundNotification()
	{
		String notificationText = getString(R.string.spark_service_notification_text);
		NotificationCompat.Builder builder = getServiceNotificationBuilder(notificationText, true);

		return builder.build();
	}

	@Subscribe
	public void onEvent(AppToBackgroundEvent appToBackgroundEvent)
	{
		isBackground = true;
		// Notifying with the same ID replaces the current service notification rather than adding
		// another.
		notificationManager.notify(NOTIFICATION_ID, getBackgroundNotification());

	}

	@Subscribe
	public void onEvent(AppToForegroundEvent appToForegroundEvent)
	{
		isBackground = false;
		String notificationText = getString(R.string.spark_service_notification_text);
		NotificationCompat.Builder builder = getServiceNotificationBuilder(notificationText, false);
		// Clearing the actions removes the Stop action added while the app was in the background.
		builder.mActions.clear();
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	@Subscribe
	public void onEvent(RequestConnectionEvent event)
	{
		requestConnection();
	}

	@Subscribe
	public void onEvent(SparkNoteTransferProgressEvent event)
	{
		Notification notification = getProgressNotification(event.currentPageNumber, event.pageCount);
		notificationManager.notify(NOTIFICATION_ID, notification);

		// Pending updates are flagged from the second page on, or at once for a one-page note;
		// page 1 of 3 sets nothing, page 2 of 3 sets the flag.
		if(event.currentPageNumber > 1 || event.pageCount == 1)
		{
			Preferences.getAppPreferences(this).setPendingBackgroundNoteUpdates(true);
		}
		// Refreshed after each transfer event so screens see whether the controller is still
		// moving pages.
		updateTransferState();
	}

	@Subscribe
	public void onEvent(SparkNoteTransferCompletedEvent event)
	{
		notificationManager.notify(NOTIFICATION_ID, getFinishNotification(true));
		updateTransferState();

		// requesting BLE disconnect
		sparkEventBus.post(new SparkDisconnectActionEvent(true));
	}

	@Subscribe
	public void onEvent(SparkErrorEvent event)
	{
		notificationManager.notify(NOTIFICATION_ID, getFinishNotification(false));
		updateTransferState();

		// Codes 5003, 5031 and 5040 leave the link open; any other code asks for a disconnect,
		// just as a completed transfer does.
		switch(event.errorCode)
		{
			case 5003:
			case 5031:
			case 5040:
				// no disconnect request for these errors
				break;
			default:
				// requesting BLE disconnect
				sparkEventBus.post(new SparkDisconnectActionEvent(true));
		}
	}

	@Subscribe
	public void onEvent(SparkStopServiceActionEvent event)
	{
		// stopForeground(true) also removes the notification; the controller is released later by
		// cleanUp in onDestroy.
		stopForeground(true);
		isForegroundOn = false;
		this.stopSelf();
		AppServiceManager.setServiceStopped();
	}

	@Subscribe
	public void onEvent(BluetoothLeServiceStatus bluetoothLeServiceStatus)
	{
		// Only READY schedules a connection request; other statuses are ignored.
		if(bluetoothLeServiceStatus == BluetoothLeServiceStatus.READY)
			requestConnection();
	}

	/**
	 * Priority 3 delivers this event here before lower-priority subscribers in the same thread
	 * mode.
	 */
	@Subscribe(priority = 3)
	public void onEvent(SparkSetup.BluetoothStatusEvent btStatusEvent)
	{
		if(btStatusEvent.equals(SparkSetup.BluetoothStatusEvent.DISABLED))
		{
			stopForeground(true);
			isForegroundOn = false;
			this.stopSelf();
			AppServiceManager.setServiceStopped();
		}
	}

	private BroadcastReceiver notificationBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only ACTION_STOP_SERVICE, the single action in the filter, is handled; it stops the
			// service without cleanUp, which onDestroy then performs.
			switch(intent.getAction())
			{
				case ACTION_STOP_SERVICE:
					SmartpadService.this.stopSelf();
					AppServiceManager.setServiceStopped();
					break;
			}
		}
	};

	private void connectionDisconnected()
	{
		// The idle notification returns only after the configured delay, so the last message stays
		// visible for that time.
		long delay = getResources().getInteger(R.integer.disconnect_message_delay);
		new Handler().postDelayed(() ->
		{
			notificationManager.notify(NOTIFICATION_ID, generateServiceNotification());
		}, delay);
	}

	/** Tells the screens whether pages are coming from the pad now. */
	private void updateTransferState()
	{
		SmartpadServiceState.INSTANCE.setTransferringFiles(sparkController != null && sparkController.isTransferringPages());
	}

	@Subscribe
	public void onEvent(SparkConnectionStatusEvent event)
	{
		updateTransferState();
		switch(event)
		{
			// DISCONNECTED falls through into CONNECTION_FAILED, so a disconnect also clears the
			// guard and schedules a reconnect.
			case DISCONNECTED:
				connectionDisconnected();
			case CONNECTION_FAILED:
				requestConnectionHandler = null;
				requestConnection();
				break;

			case CONNECTION_CONFIRMED:
				sparkController.saveCurrentAppID();
				break;

			case CONNECTION_CONNECTED:
				connectionConfirmed();
				break;

			case BLUETOOTH_ERROR:
				requestConnectionHandler = null;
				// After a Bluetooth error the saved pad is asked for at once with
				// restartCurrentConnection set and no new app ID, without the delay in
				// requestConnection.
				sparkEventBus.post(new SparkConnectActionEvent(devicePreferences.getDeviceAddress(), devicePreferences.getDeviceType(), false, true));
				break;
		}
	}

	private void connectionConfirmed()
	{
		if(sparkController != null)
		{
			// A name given in the settings is written to the pad once it is connected.
			if(devicePreferences.isDeviceNameChanged())
			{
				sparkEventBus.post(new SparkWriteNameEvent(devicePreferences.getDeviceName()));
			}
			sparkController.onConnectionConfirmed();
			// Clearing the guard lets a later disconnect schedule a new request.
			requestConnectionHandler = null;
		}
	}


	private synchronized void requestConnection()
	{
		// A non-null handler means a request is pending or has not yet been cleared, and calls
		// during that time are dropped. Only a confirmed connection, a failed attempt or
		// BLUETOOTH_ERROR resets it, or a request held back while a new pad is paired or for want
		// of a saved pad.
		if(requestConnectionHandler == null)
		{
			// Example: a call at t=0 posts at t=3 s, and further calls before the guard clears are
			// dropped, so a burst of READY or failure events gives one attempt.
			int delay = 3000;
			requestConnectionHandler = new Handler();
			requestConnectionHandler.postDelayed(() -> {
				// While a new pad is paired, the paired one is not asked for: its session would end
				// the pairing. A request made after pairing is scheduled again.
				if(sparkController != null && sparkController.isPairingProcessActive())
				{
					requestConnectionHandler = null;
					return;
				}
				// Preferences are read when the timer fires, so an address saved during the wait
				// is used. Nothing is posted, and the guard is cleared, if the address or type is null.
				DevicePreferences pref = Preferences.getDevicePreferences(getApplicationContext());
				String deviceAddress = pref.getDeviceAddress();
				DeviceType deviceType = pref.getDeviceType();
				boolean requestNewConnection = deviceAddress != null && deviceType != null;
				if(requestNewConnection)
				{
					SparkConnectActionEvent connectActionEvent = new SparkConnectActionEvent(deviceAddress, deviceType);
					// After a post the guard stays set until a connection status event clears it.
					EventBusProvider.getSparkCommunicationEventBus().post(connectActionEvent);
				}
				else
				{
					requestConnectionHandler = null;
				}
			}, delay);

		}
	}

	private void cleanUp()
	{
		// The event bus registrations made in onCreate are released on every call. The receiver is
		// released only together with the controller. Nulling it makes a second call skip that,
		// so a stop followed by onDestroy does not unregister the receiver twice, which would throw.
		sparkEventBus.unregister(this);
		EventBusProvider.getBluetoothEventBus().unregister(this);
		if (sparkController != null)
		{
			sparkController.deactivate();
			sparkController = null;

			unregisterReceiver(notificationBroadcastReceiver);

			stopForeground(true);
			isForegroundOn = false;
			// Runs after the controller is nulled, so the shared state reports that no transfer is
			// going on.
			updateTransferState();
		}
	}

}
