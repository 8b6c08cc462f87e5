package com.renreria.discovery.util;

import android.util.Log;

/**
 * <p>A parser for parsing discovery point based data to stroke listener callbacks.</p>
 */
public class SparkDataParser {

    private static final boolean DEBUG = false;
    private static final String TAG = "PointDataParser";

    private static final int DATA_TYPE_SIZE = ByteDataUtils.getTypeLen(ByteDataUtils.FORMAT_USHORT_L2H);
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
    /**
     * Receives start, point and end callbacks in stream order.
     */
    private SparkDataParserListener listener;

    /**
     * Constructs a new parser.
     *
     * @param listener the stroke listener
     */
    public SparkDataParser(SparkDataParserListener listener) {
        this.listener = listener;
    }



    /**
     * This method parses every discovery point (x, y ,pressure) from a byte array.
     * In general, it is real time data.<br>
     *
     * @param pointData The array of discovery raw point data
     */
    public void parseRealTimeDataToPoints(byte[] pointData) {
        parseData(pointData, pointData.length, true);
    }

    /**
     * This method parses all of the recorded discovery data (x, y ,pressure) from a byte array.<br>
     *
     * @param pointData Byte array with the recorded raw point data.
     * @param length the length in bytes of the raw point data
     */
    public void parseRecordedData(byte[] pointData, int length) {
        parseData(pointData, length, false);
    }

    private void parseData(byte[] pointData, int length, boolean isRealTime) {

        int pointDataSize = isRealTime ?  REAL_TIME_POINT_DATA_SIZE : RECORDED_POINT_DATA_SIZE;
        if((pointData.length < length) || (length % pointDataSize != 0)) {
            throw new IllegalArgumentException("Unexpected data length!!");
        }
        int size = length / pointDataSize;
        // True until the first point after a stroke end has been reported through onStrokeStart.
        boolean newStroke = true;
        int x, y, p;
        int idx = 0;
        // Real-time records have no control field, so x starts at the record's first byte.
        int fieldOffset = isRealTime ? 0 : DATA_TYPE_SIZE;
        int control, nx, ny, nz;
        // Each point looks ahead at the next record to decide its callback. For records A, B, END:
        // A gives onStrokeStart, B gives onStrokeEnd, and END gives nothing.
        for(int i = 0; i < size - 1/* the last point is only read as the next point */; i++) {
            if (isRealTime ||
                    ((control = ByteDataUtils.getIntValue(pointData, ByteDataUtils.FORMAT_USHORT_L2H, idx)) == CONTROL)) {
                x = ByteDataUtils.getIntValue(pointData, ByteDataUtils.FORMAT_USHORT_L2H, idx + fieldOffset);
                y = ByteDataUtils.getIntValue(pointData, ByteDataUtils.FORMAT_USHORT_L2H, idx + fieldOffset + DATA_TYPE_SIZE);
                p = ByteDataUtils.getIntValue(pointData, ByteDataUtils.FORMAT_USHORT_L2H, idx + fieldOffset + 2 * DATA_TYPE_SIZE);
                idx += pointDataSize;
                // An end marker itself produces no callback. It only marks the point before it as
                // the last.
                if (!isStrokeEnd(x, y, p)) {

                    // idx has already moved past the current record, so these read the following
                    // one.
                    nx = ByteDataUtils.getIntValue(pointData, ByteDataUtils.FORMAT_USHORT_L2H, idx + fieldOffset);
                    ny = ByteDataUtils.getIntValue(pointData, ByteDataUtils.FORMAT_USHORT_L2H, idx + fieldOffset + DATA_TYPE_SIZE);
                    nz = ByteDataUtils.getIntValue(pointData, ByteDataUtils.FORMAT_USHORT_L2H, idx + fieldOffset + 2 * DATA_TYPE_SIZE);

                    // The last real point of a stroke is delivered through onStrokeEnd. A
                    // one-point stroke therefore gets onStrokeEnd without onStrokeStart.
                    if (!isStrokeEnd(nx, ny, nz)) {
                        if (newStroke) {
                            listener.onStrokeStart(x, y, p);
                            newStroke = false;
                        } else {
                            listener.onStrokePoint(x, y, p);
                        }
                    } else {
                        listener.onStrokeEnd(x, y, p);
                        newStroke = true;
                    }
                }
            } else {
                Log.w(TAG, "Control point miss match!! expected: " + CONTROL + ", actual: " + control);
                idx += pointDataSize;
            }
        }
    }

    /**
     * All three fields equal to 0xFFFF mark a stroke end.
     */
    private boolean isStrokeEnd(int x, int y, int z) {
        return ((x == STROKE_END) && (y == STROKE_END) && (z == STROKE_END));
    }

    /**
     * Callbacks arrive as onStrokeStart, any number of onStrokePoint, then onStrokeEnd carrying
     * the stroke's final point.
     */
    public interface SparkDataParserListener {
        public void onStrokeStart(int x, int y, int pressure);
        public void onStrokePoint(int x, int y, int pressure);
        public void onStrokeEnd(int x, int y, int pressure);
    }
}
