package com.renreria.mate.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.renreria.mate.app.BuildConfig;

public final class Utils {

    private Utils() {
    }

    /** The Montblanc flavours carry "montblanc" in their name (as in AlertDialogExtensions). */
    public static boolean isMontblancVariant() {
        return BuildConfig.FLAVOR.contains("montblanc");
    }

    /** True when the device has a Bluetooth adapter and it is switched on. */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    /** The date and time of the moment, as the library shows a note's date. */
    public static String getDateStringFromMillis(long millis) {
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                .format(new java.util.Date(millis));
    }
}
