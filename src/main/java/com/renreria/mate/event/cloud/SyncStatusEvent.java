/*
 * Immutable cloud sync report holding a status constant and two flags, built through three
 * constructors that set any flag not passed to false.
 */
package com.renreria.mate.event.cloud;

public class SyncStatusEvent{

    public enum CloudServiceStatus {
        SYNCED, SYNCING, NOT_CONNECTED, LOGGED_OUT, SYNC_DISABLED, GENERATION_FINISHED,
    }

    public final boolean hasChanges;
    public final CloudServiceStatus syncStatus;
    public final boolean previewsGenerated;


    /**
     * Status only, so hasChanges and previewsGenerated are both false.
     */
    public SyncStatusEvent(CloudServiceStatus syncStatus)
    {
        this.syncStatus = syncStatus;
        this.hasChanges = false;
        this.previewsGenerated = false;
    }

    /**
     * Status and change flag, with previewsGenerated left false.
     */
    public SyncStatusEvent(CloudServiceStatus syncStatus, boolean hasChanges){
        this.syncStatus = syncStatus;
        this.hasChanges = hasChanges;
        this.previewsGenerated = false;
    }

    /**
     * Sets all three values explicitly.
     */
    public SyncStatusEvent(CloudServiceStatus syncStatus, boolean hasChanges, boolean previewsGenerated){
        this.syncStatus = syncStatus;
        this.hasChanges = hasChanges;
        this.previewsGenerated = previewsGenerated;
    }



}
