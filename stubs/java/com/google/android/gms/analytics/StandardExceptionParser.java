// Stand-in for Google Analytics v3's StandardExceptionParser (see GoogleAnalytics): describes an
// exception by its root cause and the first stack frame in one of the given packages (else the
// first frame).
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser implements ExceptionParser {

    private final List<String> packages;

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        packages = new ArrayList<>(additionalPackages);
    }

    @Override
    public String getDescription(String threadName, Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StackTraceElement[] trace = cause.getStackTrace();
        StackTraceElement element = trace.length > 0 ? trace[0] : null;
        for (StackTraceElement e : trace) {
            for (String p : packages) {
                if (e.getClassName().startsWith(p)) {
                    return getDescription(cause, e, threadName);
                }
            }
        }
        return getDescription(cause, element, threadName);
    }

    protected String getDescription(Throwable cause, StackTraceElement element, String threadName) {
        return cause.getClass().getSimpleName() + (element != null ? " (@" + element + ")" : "")
                + (threadName != null ? " {" + threadName + "}" : "");
    }
}
