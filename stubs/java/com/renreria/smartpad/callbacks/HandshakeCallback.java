// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.SmartPadError;

/** Result of authorize() and checkAuthorization(). */
public interface HandshakeCallback {
    void onAuthorizationSuccess();

    void onUserConfirmationSuccess();

    void onError(SmartPadError error);
}
