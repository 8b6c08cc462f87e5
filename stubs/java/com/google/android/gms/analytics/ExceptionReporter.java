// Stand-in for Google Analytics v3's ExceptionReporter (see GoogleAnalytics): an uncaught
// exception is sent to the tracker as a fatal exception hit, then handed on to the handler it
// wraps.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler original;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original, Context context) {
        this.tracker = tracker;
        this.original = original;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("type", "exception");
        hit.put("description", exceptionParser != null
                ? exceptionParser.getDescription(thread.getName(), throwable) : throwable.toString());
        hit.put("fatal", "1");
        tracker.send(hit);
        if (original != null) {
            original.uncaughtException(thread, throwable);
        }
    }
}
