/*
 * Turns binary data from a byte array or a Uri into a list of items: each entry point readies a
 * little-endian buffer at position 0 and passes it to the subclass's parser.
 */
package com.renreria.mate.model;

import android.net.Uri;

import com.renreria.ink.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

abstract class DataDeserializer<T> {

    private final static String TAG = DataDeserializer.class.getSimpleName();
    private final static boolean DEBUG = false;

    public List<T> deserialize(byte[] vectorData) {
        ByteBuffer dataBuffer = ByteBuffer.allocateDirect(vectorData.length);
        if (dataBuffer != null) {
            dataBuffer.put(vectorData);
            // Needed here: put leaves the position at the end of the data, and configureBuffer
            // rewinds it to 0.
            configureBuffer(dataBuffer);
        }
        return deserialize(dataBuffer);
    }

    public List<T> deserialize(Uri uri) {
        ByteBuffer dataBuffer = Utils.loadBinaryFile(uri);
        if (dataBuffer != null) {
            configureBuffer(dataBuffer);
        }
        return deserialize(dataBuffer);
    }

    protected void configureBuffer(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(0);
    }

    protected abstract List<T> deserialize(ByteBuffer vectorData);
}
