/*
 * Keeps the written bytes and computes a checksum over just those bytes, using the supplied
 * Checksum.
 */
package com.renreria.discovery.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.Checksum;

public class CheckableByteArrayOutputStream extends ByteArrayOutputStream {

    private Checksum check = null;

    public CheckableByteArrayOutputStream(Checksum check) {
        super();
        this.check = check;
    }

    public CheckableByteArrayOutputStream(int capacity, Checksum check) {
        super(capacity);
        this.check = check;
    }

    public synchronized long calculateChecksum() {
        // Resetting first makes repeated calls give the checksum of the current contents; count
        // excludes unused buffer capacity.
        check.reset();
        check.update(buf, 0, count);

        return check.getValue();
    }
}
