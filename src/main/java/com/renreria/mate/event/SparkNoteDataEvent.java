/*
 * Carries raw note bytes from the Spark together with their timestamp and the path of the raw
 * file; all fields are public and can be changed.
 */
package com.renreria.mate.event;

public class SparkNoteDataEvent {
    
    public byte[] data;
    public long timestamp;
    // full path of the raw note file
    public String rawFilePath;
    
    
    public SparkNoteDataEvent(byte[] data, long timestamp,String rawFilePath) {
        this.data = data;
        this.timestamp = timestamp;
        this.rawFilePath = rawFilePath;
    }
}
