package com.renreria.mate.event;

import android.net.Uri;

import com.renreria.mate.util.Holder;

/**
 * Wraps the uri of an older local note's vectors file, passed unchanged to Holder.
 */
public class LoadStrokesRequestEvent extends Holder<Uri> {
    public LoadStrokesRequestEvent(Uri vectorsUri) {
        super(vectorsUri);
    }
}
