// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.serialization;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Writes paths as ink data that InkDecoder reads back (see there for the stand-in's layout). */
public class InkEncoder {

    private ByteBuffer data = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);

    public InkEncoder() {
    }

    public void encodePath(FloatBuffer points, int size, int stride, float ts, float tf) {
        if (data.remaining() < 16 + size * 4) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(data.capacity() * 2, data.position() + 16 + size * 4))
                    .order(ByteOrder.LITTLE_ENDIAN);
            data.flip();
            bigger.put(data);
            data = bigger;
        }
        data.putInt(size).putInt(stride).putFloat(ts).putFloat(tf);
        for (int i = 0; i < size; i++) data.putFloat(points.get(i));
    }

    /** The data written so far, from position 0. */
    public ByteBuffer getEncodedData() {
        ByteBuffer result = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        result.flip();
        return result;
    }
}
