package com.renreria.mate.event;

import com.renreria.mate.util.Holder;

/**
 * Generic event transporting data/result from a request to the spark.
 * 
 */
public class SparkRequestResultEvent extends Holder<String> {

    /**
     * The result string is read back through the inherited get().
     */
    public SparkRequestResultEvent( String data ) {
        super(data);
    }
}
