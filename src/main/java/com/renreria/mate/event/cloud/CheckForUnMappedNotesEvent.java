/*
 * Event object holding a single upload flag, set in the constructor and only read afterwards.
 */
package com.renreria.mate.event.cloud;

public class CheckForUnMappedNotesEvent {

    private boolean isUploading;

    public CheckForUnMappedNotesEvent(boolean isUploading) { this.isUploading = isUploading; }

    public boolean isUploading() {
        return isUploading;
    }
}
