/*
 * Pairs a flag recording whether Bluetooth was on with the system intent that asks the user to
 * turn it on, plus the request code for launching that intent for a result.
 */
package com.renreria.discovery.domain;

import android.content.Intent;

/**
 * Holder for the intent to turn on the bluetooth.
 */
public class BluetoothEnableIntentHolder {
    /**
     * Fixed code that getRequestCode returns, so the caller can recognise the answer to this
     * intent among its other results.
     */
    public static final int REQUEST_ENABLE = 0x0001;

    private boolean blueToothIsEnabled;

    private Intent intent;

    public BluetoothEnableIntentHolder(boolean blueToothIsEnabled){
        this.blueToothIsEnabled = blueToothIsEnabled;
        this.intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
    }

    public int getRequestCode(){
        return REQUEST_ENABLE;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean isBlueToothIsEnabled() {
        return blueToothIsEnabled;
    }

}
