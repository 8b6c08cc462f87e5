// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.callbacks;

/** Events the pad sends on its own. */
public interface SmartPadEventsCallback {
    void onBatteryStateEventReceived(int percent, boolean isCharging);

    void onButtonPressedEventReceived();

    void onBarcodeScanRecord(byte[] record);
}
