/*
 * Event object carrying one upload flag, fixed by the constructor since no setter exists.
 */
package com.renreria.mate.event.cloud;

public class CloudCleanUpEvent {

    private boolean isUploading;

    public CloudCleanUpEvent(boolean isUploading) { this.isUploading = isUploading; }

    public boolean isUploading() {
        return isUploading;
    }
}
