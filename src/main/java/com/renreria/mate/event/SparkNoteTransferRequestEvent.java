package com.renreria.mate.event;

import com.renreria.mate.util.Holder;

import java.io.OutputStream;

/**
 * Class wrapping a provided output stream on which the note content will be written.
 * 
 */
public class SparkNoteTransferRequestEvent extends Holder<OutputStream> {

    /**
     * The stream is passed on as given; this event neither opens nor closes it.
     */
    public SparkNoteTransferRequestEvent( OutputStream outputStream ) {
        super(outputStream);
    }

}
