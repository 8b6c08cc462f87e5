package com.renreria.mate.event;

import com.renreria.mate.util.Holder;

/**
 * Indicates that an error occurred during export
 */
public class ExportErrorEvent extends Holder<Throwable> {
    /**
     * Delivered sticky on the main thread to LibraryController and PreviewController.
     */
    public ExportErrorEvent(Throwable data) {
        super(data);
    }
}
