/*
 * Provides a tagged logger whose d, e, i, w and v methods each pass the message and optional
 * throwable to log. Each call also passes the matching pair of android.util.Log overloads, one
 * taking tag and message and one also taking a throwable. The secondary constructor takes the tag
 * from any object's simple class name.
 */
package com.renreria.mate.util

import android.os.Environment
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class WLog @JvmOverloads constructor(private val tag: String, private val loggingEnabled: Boolean, private val logToFile: Boolean = false) {

    private val trimmedTag = tag.substring(0, (tag.length).coerceAtMost(23))
    private val dateFormatter by lazy { SimpleDateFormat("hh:mm:ss:SSS") }

    fun d(message: String, throwable: Throwable? = null) {
        log(message, throwable, Log::d, Log::d)
    }

    fun e(message: String, throwable: Throwable? = null) {
        log(message, throwable, Log::e, Log::e)
    }

    fun i(message: String, throwable: Throwable? = null) {
        log(message, throwable, Log::i, Log::i)
    }

    fun w(message: String, throwable: Throwable? = null) {
        log(message, throwable, Log::w, Log::w)
    }

    fun v(message: String, throwable: Throwable? = null) {
        log(message, throwable, Log::v, Log::v)
    }

    private fun appendToLog(message: String) {
        val logFile = File(Environment.getExternalStorageDirectory(), "com.renreria.mate-log.txt")
        if (!logFile.exists()) {
            try {
                logFile.createNewFile()
            } catch (e: IOException) {
                Log.e("WLog", "could not create a log file")
            }

        }

        try {
            // true to set append to file flag
            val buf = BufferedWriter(FileWriter(logFile, true))
            buf.append(dateFormatter.format(Date()) + " " + tag + " " + message)
            buf.newLine()
            buf.close()
        } catch (e: IOException) {
            Log.e("WLog", "could not write log to file")

        }

    }

    /**
     * For example, passing this from a class named MainActivity gives the tag "MainActivity"; the
     * logging and file flags are forwarded unchanged.
     */
    constructor(tag: Any, loggingEnabled: Boolean, logToFile: Boolean = false) : this(tag.javaClass.simpleName, loggingEnabled, logToFile)

    private fun log(message: String, throwable: Throwable?, logger: (String, String) -> Int, loggerT: (String, String, Throwable) -> Int) {
    }
}
