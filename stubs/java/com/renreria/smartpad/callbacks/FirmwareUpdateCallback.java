// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.FwUpdateState;
import com.renreria.smartpad.enums.SmartPadError;

/** Progress of a firmware update. */
public interface FirmwareUpdateCallback {
    void onUpdateCompleted();

    void onProgress(FwUpdateState state, int progress);

    void onError(SmartPadError error);
}
