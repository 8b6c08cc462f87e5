/*
 * Event pairing an Intent of pending updates with a download flag; both values are set only by the
 * constructors and read through getters.
 */
package com.renreria.mate.event.cloud;

import android.content.Intent;

public class CloudPreprocessUpdatesEvent {
    private boolean isDownload;
    private Intent pendingUpdatesIntent;

    /**
     * The one-argument form leaves isDownload false, so a caller that omits the flag gets the
     * non-download case.
     */
    public CloudPreprocessUpdatesEvent(Intent pendingUpdatesIntent) {
        this.pendingUpdatesIntent = pendingUpdatesIntent;
        isDownload = false;
    }

    public CloudPreprocessUpdatesEvent(Intent pendingUpdatesIntent, boolean isDownload) {
        this.pendingUpdatesIntent = pendingUpdatesIntent;
        this.isDownload = isDownload;
    }

    public Intent getPendingUpdatesIntent() {
        return pendingUpdatesIntent;
    }

    public boolean isDownload() {
        return isDownload;
    }
}
