// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.PathPointPhase;
import com.renreria.smartpad.enums.PenType;
import com.renreria.smartpad.enums.SmartPadError;

/** Page transfer: the paths of each stored page, then the page itself. */
public interface SmartPadSyncCallback {
    void onPathDescriptor(long timeStamp, PenType penType, byte[] penId, boolean newLayer);

    void onPathPoint(int x, int y, int pressure, PathPointPhase phase, long timestampMs);

    void onSyncStarted(int filesCount);

    void onSyncInterrupted(SmartPadError error);

    void onSyncComplete();

    boolean onFileTransferred(int fileIndex, int filesCount, int fileSize, long fileDateTime);

    boolean onCRCFailed();

    void onInvalidFileReceived(int fileIndex, int filesCount);

    void onFileDeleted();

    void onError(SmartPadError error);
}
