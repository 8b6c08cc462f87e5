/*
 * Event holding one download flag, set at construction with no setter to change it later.
 */
package com.renreria.mate.event.cloud;

public class CloudProcessUpdatesEvent {

    boolean isDownload;
    public CloudProcessUpdatesEvent(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public boolean isDownload() {
        return isDownload;
    }
}
