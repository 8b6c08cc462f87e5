package com.renreria.mate.event;

import com.renreria.mate.util.Holder;

/**
 * Simple class wrapping a name retrieved from the spark.
 * 
 */
public class SparkInfoRetrievedEvent extends Holder<String>{

    /**
     * The name is read back through the inherited get().
     */
    public SparkInfoRetrievedEvent( String name ) {
        super(name);

    }
}
