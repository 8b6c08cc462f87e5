// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.clients;

import android.content.Context;

import com.renreria.smartpad.SmartPadClient;
import com.renreria.smartpad.enums.DeviceType;

/** Builds the client for a pad model; the stand-in client talks to the stand-in pad. */
public final class SmartPadClientFactory {

    private SmartPadClientFactory() {
    }

    public static SmartPadClient createClient(Context context, DeviceType deviceType, byte[] appId) {
        return new SmartPadClient(context, deviceType, appId);
    }
}
