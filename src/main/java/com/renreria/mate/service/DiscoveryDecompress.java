/*
 * Decompresses a stream of four interleaved 16-bit channels. After a 4-byte header, each record is
 * a tag byte with a 2-bit code per channel, followed by 0, 1 or 2 data bytes per channel. Each
 * channel's value is predicted from its two previous samples, then kept, corrected by a signed
 * byte, or replaced by a literal. Call decompressData first, then getDecompressData; release drops
 * both buffers, after which getDecompressData returns null.
 */
package com.renreria.mate.service;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Decompresses data transferred from a Discovery device.
 */
class DiscoveryDecompress {
    private static final int LENGTH = 4;
    /**
     * Compared with the first four header bytes, read low byte first by getMagicID; on a mismatch
     * decompressData returns -1 and the output stays empty.
     */
    private static final int MAGIC_ID = 1952594018;
    private byte[] compressedData = null;
    private ByteArrayOutputStream decompressedData;
    private int curOffset, prevOffset, oldOffset;
    /**
     * Three rows of LENGTH samples (current, previous, older), located by the three offsets and
     * rotated by shiftBuffer, so no samples are copied.
     */
    private short[] workbuffer;
    private int[] bits, diff, predict;

    DiscoveryDecompress(byte[] input) {
        compressedData = input;
        // Initial capacity only; the stream grows if the output is larger.
        decompressedData = new ByteArrayOutputStream(input.length * 5);

        initData();
    }

    /**
     * Start decompressing data from input buffer.
     *
     * @return The size of data be decompressed.
     */
    int decompressData() {
        decompressedData.reset();

        if (getMagicID() != MAGIC_ID) {
            return -1;
        }

        int readIndex = LENGTH;

        curOffset = 0;
        prevOffset = LENGTH;
        oldOffset = LENGTH * 2;
        Arrays.fill(workbuffer, (short) 0);

        while (readIndex < compressedData.length) {
            int dataTag = compressedData[readIndex++];
            // Channel 0 takes the lowest two bits; for example, tag 0x0E gives codes 2, 3, 0, 0.
            bits[0] = dataTag & 0x03;
            bits[1] = (dataTag >> 2) & 0x03;
            bits[2] = (dataTag >> 4) & 0x03;
            bits[3] = (dataTag >> 6) & 0x03;

            for (int i = 0; i < LENGTH; i++) {
                // Linear extrapolation 2*prev - old on unsigned values; for example, prev 10 and
                // old 7 predict 13.
                predict[i] = 2 * (workbuffer[prevOffset + i] & 0xffff) - (workbuffer[oldOffset + i] & 0xffff);
            }

            for (int i = 0; i < LENGTH; i++) {
                diff[i] = 0;
                switch (bits[i]) {
                    case 0:
                        diff[i] = 0;
                        workbuffer[curOffset + i] = (short) predict[i];
                        break;
                    case 1:
                        diff[i] = 0;
                        workbuffer[curOffset + i] = (short) predict[i];
                        break;
                    case 2:
                        // Signed one-byte correction; for example, prediction 13 with byte 0xFE
                        // (-2) stores 11.
                        diff[i] = compressedData[readIndex++];
                        workbuffer[curOffset + i] = (short) (predict[i] + diff[i]);
                        break;
                    case 3:
                        short data = (short) (getShort(readIndex, 2) & 0xffff);
                        readIndex += 2;
                        diff[i] = data;
                        // A literal fills all three rows, so the next prediction 2*d - d equals d
                        // until new corrections arrive.
                        workbuffer[curOffset + i] = workbuffer[prevOffset + i] = workbuffer[oldOffset + i] = data;
                        break;
                }
            }

            for (int i = 0; i < LENGTH; i++) {
                // Little-endian output; write keeps only the low 8 bits of its argument.
                decompressedData.write(workbuffer[curOffset + i]);
                decompressedData.write(workbuffer[curOffset + i] >> 8);
            }

            shiftBuffer();
        }

        return decompressedData.size();
    }

    /**
     * Release data after finishing processing.
     */
    void release() {
        compressedData = null;
        decompressedData = null;
    }

    /**
     * Get data after decompressing.
     *
     * @return The decompressed data.
     */
    byte[] getDecompressData() {
        return (decompressedData != null) ? decompressedData.toByteArray() : null;
    }

    private int getMagicID() {
        int ID = 0;
        for (int i = LENGTH; i > 0; i--) {
            ID += (int) (compressedData[i - 1] << ((i - 1) * 8));
        }
        return ID;
    }

    private short getShort(int offset, int length) {
        short MSB = (short) compressedData[offset + 1];
        short LSB = (short) compressedData[offset];
        return (short) ((MSB << 8) | (0xff & LSB));
    }

    private void shiftBuffer() {
        int temp = oldOffset;
        oldOffset = prevOffset;
        prevOffset = curOffset;
        curOffset = temp;
    }

    private void initData() {
        workbuffer = new short[LENGTH * 3];
        predict = new int[LENGTH];
        diff = new int[LENGTH];
        bits = new int[LENGTH];
    }
}
