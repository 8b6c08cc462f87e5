/*
 * Base for the Runnable jobs that CloudManagerImpl queues; it keeps the manager and the storage
 * taken from it once at construction.
 */
package cloud.renreria.com.wacomcloud.manager;

import cloud.renreria.com.wacomcloud.cloud.CloudStorage;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

public abstract class BasicCloudTask implements Runnable {
    private CloudManagerImpl cloudManager;
    private CloudStorage storage;

    BasicCloudTask(CloudManagerImpl cloudManager) {
        this.cloudManager = cloudManager;
        this.storage = cloudManager.getStorage();
    }

    public CloudManagerImpl getCloudManager() {
        return cloudManager;
    }

    public CloudStorage getStorage() {
        return storage;
    }

    /**
     * Falls back to the storage root when the node is null or has no parent, as with a
     * CloudDocument.
     */
    Payload getParentPayload(CloudNode payload) {
        Payload parentPayload = storage.getRoot();
        if (payload != null && payload.getParentPayload() != null) {
            parentPayload = payload.getParentPayload();
        }

        return parentPayload;
    }
}
