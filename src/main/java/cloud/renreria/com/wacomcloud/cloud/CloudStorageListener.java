/*
 * Callbacks CloudStorage sends: connection changes, server edits before and after they are
 * applied, the end of a sync pass with whether all was synchronized, and errors.
 */
package cloud.renreria.com.wacomcloud.cloud;

import cloud.renreria.com.wacomcloud.diffsync.NodeEdit;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.List;

public interface CloudStorageListener {

    void onConnected();
    void onDisconnected(boolean shouldReconnect);
    void onSyncStarted(Payload parentPayload, List<NodeEdit> changes);
    void onSequenceSynced(Payload parentPayload, Payload invalidatePayload, List<NodeEdit> changes);
    void onSyncFinished(boolean isFullySynced);
    void onError();
}
