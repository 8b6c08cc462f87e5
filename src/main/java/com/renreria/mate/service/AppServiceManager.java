package com.renreria.mate.service;

import android.content.Context;
import android.content.Intent;

import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.RequestConnectionEvent;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.util.Utils;

/**
 * Static helpers that start SmartpadService at most once, until setServiceStopped clears the
 * running flag.
 */
public class AppServiceManager {

    private static final String TAG = AppServiceManager.class.getSimpleName();
    /**
     * Toggle the logging.
     */
    private static final boolean DEBUG = false;
    /**
     * Flag to know if the starting application service request has been done
     */
    private static volatile boolean isServiceRunning = false;

    /**
     * Function to starts the Smartpad Service but just for pairing a new device
     *
     * @param context Context
     */
    public static void startSmartpadServiceForPairing(Context context) {
        // Unlike startSmartpadService, this skips the paired-device check, so the service can
        // start before any device is stored.
        if (Utils.isBluetoothEnabled(context) && !isServiceRunning) {

            Intent intent = new Intent(context, SmartpadService.class);
            intent.setAction("com.renreria.mate.service.SparkService.activate");
            context.startService(intent);
            isServiceRunning = true;
        }
    }

    /**
     * Function to starts the Smartpad Service based on bluetooth enabled state
     *
     * @param context Context
     * @param bluetoothEnabledState
     */
    public static void startSmartpadService(Context context, boolean bluetoothEnabledState) {
        // If Bluetooth is off, no device is paired, or a start was already requested, a
        // RequestConnectionEvent is posted instead of a second start.
        if (shouldStart(context) && !isServiceRunning) {
            Intent intent = new Intent(context, SmartpadService.class);
            intent.setAction("com.renreria.mate.service.SparkService.activate");
            intent.putExtra("bluetoothStateEnabled", bluetoothEnabledState);
            context.startService(intent);
            isServiceRunning = true;
        } else {
            // Service not started here, request a connection instead
            EventBusProvider.getSparkCommunicationEventBus().post(new RequestConnectionEvent());
        }
    }

    /**
     * Function to stop the smartpad Service
     *
     * @param context Context
     */
    public static void stopSmartpadService(Context context) {
        // Nothing is sent while the flag is false. The flag stays set here and is cleared only by
        // setServiceStopped.
        if (isServiceRunning) {
            Intent intent = new Intent(context, SmartpadService.class);
            intent.setAction("com.renreria.mate.service.SparkService.deactivate");
            context.stopService(intent);
        }
    }

    /**
     * Function to reset the isServiceRunning flag
     */
    public static void setServiceStopped() {
        // Package-private. Until this runs, both start methods skip starting the service.
        isServiceRunning = false;
    }

    /**
     * Function to verify if the service should start
     *
     * @param context Context
     * @return if should start the BLEService.
     */
    private static boolean shouldStart(Context context) {
        boolean bluetoothOn = Utils.isBluetoothEnabled(context);

        return bluetoothOn && Preferences.getDevicePreferences(context).hasPairedDevice();
    }
}
