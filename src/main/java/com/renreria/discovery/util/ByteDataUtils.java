package com.renreria.discovery.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Helpers for reading fixed-size integers from byte arrays and for converting six-byte BCD dates
 * to and from epoch milliseconds in UTC.
 */
public class ByteDataUtils {
    /**
     * The low nibble of each format is its length in bytes, which getTypeLen reads: 0x11 is 1
     * byte, 0x14 is 4 bytes. The high nibble keeps formats of equal length apart.
     */
    public static final int FORMAT_UINT8      = 0x11;
    public static final int FORMAT_UINT32     = 0x14;

    public static final int FORMAT_USHORT_L2H = 0x12;
    public static final int FORMAT_USHORT_H2L = 0x32;

    public static final int FORMAT_SINT8      = 0x21;

    public static final int FORMAT_SSHORT_L2H = 0x22;
    public static final int FORMAT_SSHORT_H2L = 0x42;

    public static final int FORMAT_SINT32     = 0x24;

    /**
     * Constants for format of date byte array
     */
    public static final int DATE_BYTES_YEAR = 0;
    public static final int DATE_BYTES_MONTH = 1;
    public static final int DATE_BYTES_DAY = 2;
    public static final int DATE_BYTES_HOUR = 3;
    public static final int DATE_BYTES_MINUTE = 4;
    public static final int DATE_BYTES_SECONDS = 5;

    /**
     * The year byte counts years from this base, so only two-digit years fit.
     */
    private static final int YEAR_BASE = 2000;

    /**
     * Converts an array of bytes into an integer.
     *
     * @param rawBytes Byte array.
     * @param format Conversion format.
     * @param offset Index offset
     * @return The converted integer value.
     */
    public static int getIntValue(byte[] rawBytes, int format, int offset) throws IndexOutOfBoundsException {

        int value;
        int len = getTypeLen(format);

        // The bounds check runs before the format is checked. An unknown format whose low nibble
        // overruns the array throws IndexOutOfBoundsException, not IllegalArgumentException.
        if (offset + len > rawBytes.length) {
            throw new IndexOutOfBoundsException("Data type length " + len +
                    "exceeds data array limit " + rawBytes.length + " with the given offset " + offset);
        }

        switch (format) {
            case FORMAT_UINT8:
                value = unsignedByteToInt(rawBytes[offset]);
                break;
            case FORMAT_UINT32:
                // The byte at offset is the most significant. The result is a Java int, so bytes
                // 80 00 00 00 come out as Integer.MIN_VALUE.
                value = unsignedBytesToInt(rawBytes[offset], rawBytes[offset + 1], rawBytes[offset + 2],
                        rawBytes[offset + 3]);
                break;
            case FORMAT_USHORT_L2H:
                value = unsignedBytesToInt(rawBytes[offset], rawBytes[offset + 1], true);
                break;
            case FORMAT_USHORT_H2L:
                value = unsignedBytesToInt(rawBytes[offset], rawBytes[offset + 1], false);
                break;

            case FORMAT_SINT8:
                // The 8-bit pattern is sign-extended, so byte 0xFF gives -1.
                value = unsignedToSigned(unsignedByteToInt(rawBytes[offset]), 8);
                break;
            case FORMAT_SINT32:
                value = unsignedToSigned(unsignedBytesToInt(rawBytes[offset], rawBytes[offset + 1],
                        rawBytes[offset + 2], rawBytes[offset + 3]), 32);
                break;
            case FORMAT_SSHORT_L2H:
                value = unsignedToSigned(unsignedBytesToInt(rawBytes[offset],
                        rawBytes[offset + 1], true), 16);
                break;
            case FORMAT_SSHORT_H2L:
                value = unsignedToSigned(unsignedBytesToInt(rawBytes[offset],
                        rawBytes[offset + 1], false), 16);
                break;
            default:
                throw new IllegalArgumentException("Unsupported format!");
        }
        return value;
    }

    /**
     * Converts one byte value into unsigned int
     *
     * @param value The value.
     * @return Unsigned int value.
     */
    private static int unsignedByteToInt(byte value) {
        return value & 0xFF;
    }

    /**
     * Converts bytes into an unsigned int value.
     *
     * @param b0 The first byte.
     * @param b1 The second byte.
     * @param LtoH byte order, true = low byte first, false = high byte first.
     * @return The converted value.
     */
    private static int unsignedBytesToInt(byte b0, byte b1, boolean LtoH) {
        // With LtoH true, b0 = 0x34 and b1 = 0x12 give 0x1234. With LtoH false the same bytes give
        // 0x3412.
        return (((LtoH?b1:b0) & 0xFF) << 8) + ((LtoH?b0:b1) & 0xFF);
    }

    /**
     * Converts bytes into an unsigned int value.
     *
     * @param b3 The fourth byte.
     * @param b2 The third byte.
     * @param b1 The second byte.
     * @param b0 The first byte.
     * @return The converted value.
     */
    private static int unsignedBytesToInt(byte b3, byte b2, byte b1, byte b0) {
        // b3 is the most significant byte: 12 34 56 78 gives 0x12345678.
        return ((b3 & 0xFF) << 24) + ((b2 & 0xFF) << 16) + ((b1 & 0xFF) << 8) + (b0 & 0xFF);
    }

    private static int unsignedToSigned(int unsignedInt, int bitLength) {

        // If the top bit of the bitLength-bit value is set, the result is -(2^(n-1) - lower bits).
        // For n = 16, 0xFFFE gives -(0x8000 - 0x7FFE) = -2.
        return ((1 << (bitLength - 1) & unsignedInt) != 0) ?
                ((1 << (bitLength - 1)) - ((1 << (bitLength - 1)) - 1 & unsignedInt)) * -1 :
                unsignedInt;
    }

    /**
     * Gets the data type length in byte.
     *
     * @param format Conversion format.
     * @return Data type length.
     */
    public static int getTypeLen(int format) {
        // Only the low nibble is used, so any format value maps to a length from 0 to 15.
        return format & 0x0F;
    }

    /**
     * Converts a date from a byte array into milliseconds of single value.
     *
     * @param dateArray The date byte array.
     * @param offset Index offset of input date byte array.
     * @return The date that value is millisecond.
     */
    public static long getMilliseconds(byte[] dateArray, int offset){
        // Each field is one BCD byte read in DATE_BYTES_* order from offset, and six bytes must be
        // available. Calendar months are zero-based, hence month - 1 below.
        final int year  = hex2Decimal(dateArray[offset] & 0xFF) + 2000;
        final int month = hex2Decimal(dateArray[offset + 1] & 0xFF);
        final int day   = hex2Decimal(dateArray[offset + 2] & 0xFF);
        final int hour  = hex2Decimal(dateArray[offset + 3] & 0xFF);
        final int minutes = hex2Decimal(dateArray[offset + 4] & 0xFF);
        final int seconds = hex2Decimal(dateArray[offset + 5] & 0xFF);
        Calendar calendar= Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(year, month - 1, day, hour, minutes, seconds );
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * BCD decode of one byte: 0x59 gives 5 * 10 + 9 = 59. Nibbles above 9 are not rejected.
     */
    private static int hex2Decimal(int hex) {
        int decimal = (hex/16) * 10;
        decimal += (hex % 16);
        return decimal;
    }

    /**
     * Converts a date from millisecond to date byte array format. Time zone is standard time UTC/GMT.
     *
     * @param time The date in millisecond.
     */
    public static byte[] getDate(long time){

        // UTC is used so the result is the inverse of getMilliseconds. The year must lie from
        // YEAR_BASE to YEAR_BASE + 99 to fit two BCD digits.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time);
        final byte year  = decimal2Hex(calendar.get(Calendar.YEAR)-YEAR_BASE);
        final byte month = decimal2Hex(calendar.get(Calendar.MONTH) + 1);
        final byte day   = decimal2Hex(calendar.get(Calendar.DAY_OF_MONTH));
        final byte hour  = decimal2Hex(calendar.get(Calendar.HOUR_OF_DAY));
        final byte min   = decimal2Hex(calendar.get(Calendar.MINUTE));
        final byte sec   = decimal2Hex(calendar.get(Calendar.SECOND));

        return new byte[]{year, month, day, hour, min, sec};
    }

    /**
     * BCD encode: 59 gives 5 * 16 + 9 = 0x59. It expects 0 to 99.
     */
    private static byte decimal2Hex(int decimal) {
        byte hex = (byte) ((decimal / 10) * 16);
        hex += (byte) (decimal % 10);
        return hex;
    }
    /**
     * Returns "null" for null and "[]" for empty, otherwise for example "[0A, FF]". %02X prints a
     * negative byte as its unsigned two-digit value.
     */
    public static String dumpAsHex(byte[] value) {
        if (value == null) {
            return "null";
        }
        if (value.length == 0) {
            return "[]";
        }
        StringBuilder printBuilder = new StringBuilder(value.length * 6);
        printBuilder.append('[');
        printBuilder.append(String.format("%02X", value[0]));
        for (int i = 1; i < value.length; i++) {
            printBuilder.append(", ");
            printBuilder.append(String.format("%02X", value[i]));
        }
        printBuilder.append(']');
        return printBuilder.toString();
    }
}
