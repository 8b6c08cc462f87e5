package com.renreria.mate.event;

/**
 * Error that occurred during the communication with Spark.
 */
public class SparkErrorEvent {

  /**
   * Spark codes sit in the 5000 range by area: transfer 5001 to 5003, device name 5010 and 5020,
   * date 5021, confirmation 5030 to 5032, pairing 5040, memory 5050; the Bluetooth LE init code
   * stands apart at 6000.
   */
  public static final int UNKNOWN = 5000;
  public static final int NOTE_TRANSFER_FAILED = 5001;
  public static final int NOTE_TRANSFER_INTERRUPTED = 5002;
  public static final int NOTE_PROCESSING_FAILED = 5003;
  public static final int INVALID_DEVICE_NAME = 5010;
  public static final int SET_DEVICE_NAME_FAILED = 5020;
  public static final int SET_DEVICE_DATE_FAILED = 5021;
  public static final int CONNECTION_CONFIRMATION_REQUEST_FAILED = 5030;
  public static final int CONNECTION_CONFIRMATION_FAILED = 5031;
  public static final int CONNECTION_GET_DEVICE_INFO_FAILED = 5032;
  public static final int SPARK_PAIRED_TO_ANOTHER_DEVICE = 5040;
  public static final int MEMORY_FORMAT_FAILED = 5050;
  public static final int BLUETOOTH_LE_SERVICE_INIT_FAILED = 6000;

  public final int errorCode;

  /**
   * @param errorCode - the error code
   */
  public SparkErrorEvent(int errorCode) {
    // Any int is accepted; values outside the constants above are not rejected.
    this.errorCode = errorCode;
  }

  /**
   * Maps a broadcast error code to an error code of this class; always {@link #UNKNOWN}.
   */
  public static int getErrorCodeForBroadcastError(int broadcastError) {
    return SparkErrorEvent.UNKNOWN;
  }
}
