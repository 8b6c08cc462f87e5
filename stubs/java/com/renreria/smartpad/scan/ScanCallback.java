// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.scan;

/** Scan results. */
public interface ScanCallback {
    void onScanStarted();

    void onScanError(int reason);

    void onDeviceFound(SmartPadInfo info);
}
