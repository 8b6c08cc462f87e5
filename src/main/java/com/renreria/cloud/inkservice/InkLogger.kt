package com.renreria.cloud.inkservice

import android.util.Log
import java.io.IOException

/**
 * Process-wide switch shared by all callers. Every method below does nothing until isDebugMode is
 * true.
 */
internal object InkLogger {

    /**
     * Each InkServiceManagerImpl overwrites this when it is built, so the last one created decides
     * for all.
     */
    var isDebugMode: Boolean = false

    /** Prints the given *error* to logcat as error if the flag *isDebugMode* is set to *true*.
     *
     * @param tag The tag used for the log entry.
     * @param message The error message.
     * @param error The error to be printed.
     */
    fun error(tag: String, message: String, error: IOException) {
        if (isDebugMode) {
            Log.e(tag, message, error)
        }
    }

    /** Prints the given *message* to logcat as info if the flag *isDebugMode* is set to *true*.
     *
     * @param tag The tag used for the log entry.
     * @param message The info message which shall be printed to logcat.
     */
    fun info(tag: String, message: String) {
        if (isDebugMode) {
            Log.i(tag, message)
        }
    }

    /** Prints the given *message* to logcat as debug if the flag *isDebugMode* is set to *true*.
     *
     * @param tag The tag used for the log entry.
     * @param message The debug message which shall be printed to logcat.
     */
    fun debug(tag: String, message: String) {
        if (isDebugMode) {
            Log.d(tag, message)
        }
    }
}
