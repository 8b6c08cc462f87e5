/*
 * Gives each of the six callbacks here an empty body. Being abstract, the class is used only
 * through subclasses, which override the events they react to and let the rest pass silently.
 */
package com.renreria.mate.cloud.manager;

import java.util.List;

import cloud.renreria.com.wacomcloud.cloud.CloudStorageListener;
import cloud.renreria.com.wacomcloud.diffsync.NodeEdit;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

/**
 * CloudStorageListener that ignores every callback; subclasses override the ones they need.
 */
public abstract class SimpleCloudStorageListener implements CloudStorageListener {

    @Override
    public void onConnected() {
    }

    /**
     * Nothing here acts on shouldReconnect; a subclass that needs to reconnect has to override
     * this.
     */
    @Override
    public void onDisconnected(boolean shouldReconnect) {
    }

    @Override
    public void onSyncStarted(Payload parentPayload, List<NodeEdit> changes) {
    }

    @Override
    public void onSequenceSynced(Payload parentPayload, Payload invalidatePayload, List<NodeEdit> changes) {
    }

    @Override
    public void onSyncFinished(boolean isFullySynced) {
    }

    @Override
    public void onError() {
    }
}
