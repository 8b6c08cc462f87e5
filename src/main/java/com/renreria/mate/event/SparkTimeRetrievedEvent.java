package com.renreria.mate.event;

import com.renreria.mate.util.Holder;

import java.util.Date;

/**
 * Simple class wrapping the time info retrieved from spark.
 * 
 */
public class SparkTimeRetrievedEvent extends Holder<Date> {

    /**
     * The date is read back through the inherited get().
     */
    public SparkTimeRetrievedEvent( Date date ) {
        super(date);

    }
}
