package com.renreria.discovery.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>A parser for parsing discovery point based data to point objects.</p>
 */
public class PointDataParser<T extends DiscoveryStroke> {

    private static final boolean DEBUG = false;
    private static final String TAG = "PointDataParser";

    /**
     * Each field is a 2-byte little-endian unsigned short.
     */
    private static final int DATA_TYPE_SIZE = ByteDataUtils.getTypeLen(ByteDataUtils.FORMAT_USHORT_L2H);
    /**
     * Real-time records are 6 bytes and recorded ones 8, so 24 recorded bytes hold 3 points.
     */
    private static final int REAL_TIME_POINT_DATA_SIZE = DATA_TYPE_SIZE * 3;//(x, y, pressure)
    private static final int RECORDED_POINT_DATA_SIZE = DATA_TYPE_SIZE *4;//(control, x, y, pressure)

    /**Value according to stroke start/end point*/
    public static final int STROKE_END = ByteDataUtils.getIntValue(
            new byte []{(byte)0xff, (byte) 0xff}, ByteDataUtils.FORMAT_USHORT_L2H, 0);
    /** The control byte for every pencil tip middle point in the recorded data, which is redundant for real time case.<br>
     * The value is {@value}
     * */
    public static final int CONTROL = ByteDataUtils.getIntValue(
            new byte []{(byte)0xff, (byte) 0xff}, ByteDataUtils.FORMAT_USHORT_L2H, 0);

    private DiscoveryStroke.Factory<T> factory;

    /**
     * Constructs a new parser.
     *
     * @param factory a factory creating instances of the stroke objects
     */
    public PointDataParser(DiscoveryStroke.Factory<T> factory) {
        this.factory = factory;
    }

    /**
     * This method parses every discovery point (x, y ,pressure) from a byte array.
     * In general, it is real time data.<br>
     *
     * @param pointData The array of discovery raw point data
     * @return The parsed strokes
     */
    public List<T> parseRealTimeDataToPoints(byte[] pointData) {
        return parseData(pointData, pointData.length, true);
    }

    /**
     * This method parses all of the recorded discovery data (x, y ,pressure) from a byte array.<br>
     *
     * @param pointData Byte array with the recorded raw point data.
     * @param length the length in bytes of the raw point data
     * @return The parsed strokes
     */
    public List<T> parseRecordedData(byte[] pointData, int length) {
        return parseData(pointData, length, false);
    }

    private List<T> parseData(byte[] pointData, int length, boolean isRealTime) {

        int pointDataSize = isRealTime ?  REAL_TIME_POINT_DATA_SIZE : RECORDED_POINT_DATA_SIZE;
        // length must fit in the array and be a whole number of records, otherwise nothing is
        // parsed.
        if((pointData.length < length) || (length % pointDataSize != 0)) {
            throw new IllegalArgumentException("Unexpected data length!!");
        }
        int size = length / pointDataSize;
        int idx = 0;
        int control, x, y, z;
        List<T> strokes = new ArrayList<T>();
        // One stroke is always open. Points after the last end marker stay in it and are not
        // returned.
        T currentStroke = factory.createStroke();
        for(int i = 0; i < size; i++) {
            // In recorded data, every record must start with the control value 0xFFFF, otherwise
            // only a warning is logged.
            if(isRealTime || !((control = ByteDataUtils.getIntValue(pointData,
                    ByteDataUtils.FORMAT_USHORT_L2H, idx)) != CONTROL)) {
                int base = isRealTime ? idx : idx + DATA_TYPE_SIZE;
                x = ByteDataUtils.getIntValue(pointData, ByteDataUtils.FORMAT_USHORT_L2H, base);
                y = ByteDataUtils.getIntValue(pointData, ByteDataUtils.FORMAT_USHORT_L2H, base +
                        DATA_TYPE_SIZE);
                z = ByteDataUtils.getIntValue(pointData, ByteDataUtils.FORMAT_USHORT_L2H, base +
                        2 * DATA_TYPE_SIZE);
                idx += pointDataSize;
                // An end marker closes the current stroke and is not added as a point. Two markers
                // in a row add an empty stroke.
                if(isStrokeEnd(x, y, z)) {
                    strokes.add(currentStroke);
                    currentStroke = factory.createStroke();
                }
                else {
                    currentStroke.addPoint(x, y, z);
                }
            } else {
                Log.w(TAG, "Control point miss match!! expected: " + CONTROL + ", actual: " + control);
                idx += pointDataSize;
            }
        }
        return strokes;
    }

    /**
     * A stroke end is a record whose x, y and pressure are all 0xFFFF (65535).
     */
    private boolean isStrokeEnd(int x, int y, int z) {
        return ((x == STROKE_END) && (y == STROKE_END) && (z == STROKE_END));
    }
}
