/*
 * Decodes compressed data into little-endian 16-bit values, four channels at a time. After a
 * four-byte magic check, each group starts with a flag byte whose 2-bit codes pick, per channel,
 * the predicted value, the prediction plus a signed byte, or a raw 16-bit literal. Predictions
 * come from the two previous rows, kept in a rotating three-row buffer.
 */
package com.renreria.discovery.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Decompress data from compressed Discovery data
 */
public class DiscoveryDecompress {

    /**
     * Serves as both the magic-ID length in bytes and the channel count per group, so it also sets
     * the row size of workbuffer.
     */
    private final int len = 4;
    private final int MAGIC_ID = 0x74623862;

    private byte[] compressedData = null;
    private ByteArrayOutputStream decompressedData;

    private int[] diff;
    private int[] predict;
    private int[] bits;
    /**
     * Three rows of len values; curOffset, prevOffset and oldOffset select the current, previous
     * and older row.
     */
    private short[] workbuffer;

    private int curOffset;
    private int prevOffset;
    private int oldOffset;

    public DiscoveryDecompress(byte[] data)
    {
        compressedData = data;
        decompressedData = new ByteArrayOutputStream(data.length * 5);
        initData();
    }

    public int decompressData()
    {
        // Clearing the output lets repeated calls start fresh instead of appending.
        decompressedData.reset();

        // the data doesn't start with a magic ID so we cannot use this data, just return bad result
        if(getMagicID() != MAGIC_ID){
            return -1;
        }

        int readIndex = len;
        curOffset = 0;
        prevOffset = len;
        oldOffset = len * 2;
        // Rows start at 0, 4 and 8 and are zeroed, so the first predictions are 0.
        Arrays.fill(workbuffer, (short) 0);

        while( readIndex < compressedData.length )
        {
            int decodeflags = compressedData[readIndex++];

            // Channel 0 takes the lowest two bits; e.g. flag 0x0E gives codes 2, 3, 0, 0.
            bits[0] = (( decodeflags ) & 3);
            bits[1] = (( decodeflags >> 2 ) & 3);
            bits[2] = (( decodeflags >> 4 ) & 3);
            bits[3] = (( decodeflags >> 6 ) & 3);

            for ( int i = 0; i < len; i++ )
            {
                // Linear extrapolation 2*previous - older; e.g. previous 110, older 100 predicts
                // 120.
                predict[i] = ( (workbuffer[prevOffset + i] & 0xFFFF ) * 2) - ( workbuffer[oldOffset + i] & 0xFFFF);
            }

            for ( int i = 0; i < len; i++ )
            {
                diff[i] = 0;
                switch(bits[i]) {
                    case 1:
                        diff[i] = 0;
                        workbuffer[curOffset + i] = (short) predict[i];
                        break;
                    case 0:
                        diff[i] = 0;
                        workbuffer[curOffset + i] = (short) predict[i];
                        break;
                    case 2:
                        // Signed delta from -128 to 127, consuming one byte.
                        byte c = compressedData[readIndex++];
                        diff[i] = c;
                        workbuffer[curOffset + i] = (short) (predict[i] + diff[i]);
                        break;

                    case 3:
                        short data = (short) (getShort(readIndex, 2) & 0xFFFF);
                        readIndex += 2;
                        diff[i] = data;

                        // Writing the literal into all three rows makes the next prediction equal
                        // it, since 2*d - d = d.
                        workbuffer[curOffset + i] = workbuffer[prevOffset + i] = workbuffer[oldOffset + i] = data;
                        break;
                }
            }

            for (int i = 0; i < len; i++)
            {
                // write keeps only the low 8 bits, so each value is emitted low byte first.
                decompressedData.write(workbuffer[curOffset + i]);
                decompressedData.write(workbuffer[curOffset + i] >> 8);
            }

            //switch buffer
            shiftBuffer();
        }

        //return where we counted
        final int size = decompressedData.size();
        // Byte count of the output; -1 is returned only on a magic mismatch.
        return size;
    }

    public void release()
    {
        compressedData = null;
        decompressedData = null;
    }

    public byte[] getDecompressData()
    {
        // Returns null once release has run.
        return decompressedData != null ? decompressedData.toByteArray() : null;
    }

    private int getMagicID() {
        int res = 0;
        for (int i = len; i > 0; i--) {
            res += compressedData[i - 1] << ((i - 1) * 8);
        }
        return res;
    }

    private short getShort(int index, int i) {
        short MSB = (short) compressedData[index + 1];
        short LSB = (short) compressedData[index + 0];
        short res = (short)((MSB << 8) | (LSB & 0xFF));
        return res;
    }

    /**
     * The oldest row becomes the next current row; every case above overwrites all of it.
     */
    private void shiftBuffer()
    {
        int tempOffset = oldOffset;
        oldOffset = prevOffset;
        prevOffset = curOffset;
        curOffset = tempOffset;
    }

    private void initData()
    {
        workbuffer = new short[len * 3];
        predict = new int[len];
        diff = new int[len];
        bits = new int[len];
    }
}
