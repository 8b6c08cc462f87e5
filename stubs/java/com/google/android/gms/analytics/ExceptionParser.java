// Stand-in for Google Analytics v3's ExceptionParser (see GoogleAnalytics): turns an uncaught
// exception into the description an exception hit carries.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
