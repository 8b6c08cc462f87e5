// Stand-in for the pen-pad device SDK's scanner (com.renreria.smartpad), which has no public artifact: only
// the members the app calls. Instead of a Bluetooth scan it looks for the stand-in pad (StandInPad): the pad
// is found when its folder exists, a moment after the scan starts, and the scan ends after the scan period.
package com.renreria.smartpad.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renreria.smartpad.StandInPad;

public class SmartPadScanner {

    private static final long FOUND_AFTER_MS = 1000;

    private final Context context;
    private final ScanCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int scanPeriod = 60000;
    private boolean scanning;

    public SmartPadScanner(Context context, boolean filterPaired, ScanCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setScanPeriod(int scanPeriodMs) {
        this.scanPeriod = scanPeriodMs;
    }

    public void startDeviceScan() {
        if (scanning) {
            return;
        }
        scanning = true;
        handler.post(callback::onScanStarted);
        handler.postDelayed(this::look, FOUND_AFTER_MS);
        handler.postDelayed(this::stopDeviceScan, scanPeriod);
    }

    private void look() {
        if (!scanning) {
            return;
        }
        StandInPad pad = new StandInPad(context);
        if (pad.isOn()) {
            // The pad is put into pairing mode by the user before a scan, so it shows as waiting for
            // confirmation.
            callback.onDeviceFound(new SmartPadInfo(StandInPad.ADDRESS, pad.getName(), pad.getType(), true));
        } else {
            handler.postDelayed(this::look, FOUND_AFTER_MS);
        }
    }

    public void stopDeviceScan() {
        scanning = false;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isScanning() {
        return scanning;
    }

    public void dispose() {
        stopDeviceScan();
    }
}
