// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.PathPointPhase;
import com.renreria.smartpad.enums.PenType;
import com.renreria.smartpad.enums.SmartPadError;

/** Live mode: paths as the pen writes them. */
public interface SmartPadRealTimeCallback {
    void onPathDescriptor(long timeStamp, PenType penType, byte[] penId);

    void onPathPoint(int x, int y, int pressure, PathPointPhase phase, long timestampMs);

    void onNewLayerCreated();

    void onError(SmartPadError error);
}
