// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.SmartPadError;

/** Link state of the client. */
public interface ConnectionCallback {
    void onConnected();

    void onConnecting();

    void onDisconnected();

    void onConnectionFailed();

    void onError(SmartPadError error);
}
