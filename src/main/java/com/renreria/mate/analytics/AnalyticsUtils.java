package com.renreria.mate.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renreria.mate.R;
import com.renreria.mate.persistence.Preferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for tracking screen visits and events.
 */
public class AnalyticsUtils implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "AnalyticsUtils";

    private static AnalyticsUtils instance;
    private boolean playServicesAvailable;
    private final Tracker tracker;
    private final GoogleAnalytics analytics;
    private final Preferences preferences;

    /**
     * @param context The application context.
     * @return The singleton instance of the tracker
     */
    public static AnalyticsUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (AnalyticsUtils.class) {
                if (instance == null) {
                    // Only the application context is kept, so the singleton does not hold on to
                    // an activity.
                    instance = new AnalyticsUtils(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * Constructor.
     */
    private AnalyticsUtils(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Only isTrackingAvailable reports this value. The send methods do not check it.
        playServicesAvailable = resultCode == ConnectionResult.SUCCESS;

        analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
        tracker = analytics.newTracker(R.xml.global_tracker);

        preferences = Preferences.getInstance(context);
        preferences.registerOnChangeListener(this);
        // The opt-out starts from the stored preference, and later changes arrive through
        // onSharedPreferenceChanged.
        analytics.setAppOptOut(preferences.getGoogleAnalyticsTrackingDisabled());

        // This wraps the default handler that was set before, so a crash is reported and then
        // passed on to that handler.
        final ExceptionReporter handler = new ExceptionReporter(tracker,
                Thread.getDefaultUncaughtExceptionHandler(), context.getApplicationContext());
        ExceptionParser parser = new ExceptionParser(context.getApplicationContext());
        handler.setExceptionParser(parser);

        // On the main thread the handler is installed at once. Elsewhere, the install is posted
        // to the main looper and runs when that looper handles the post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        } else {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Thread.setDefaultUncaughtExceptionHandler(handler);
                }
            });
        }
    }

    /**
     * @return Returns if Google Analytics tracking is available.
     */
    public boolean isTrackingAvailable() {
        return playServicesAvailable;
    }

    /**
     * @return Returns if app tracking is enabled.
     */
    public boolean isTrackingEnabled() {
        return !analytics.getAppOptOut();
    }

    /**
     * Stores whether app tracking should be enabled.
     *
     * @param enabled Boolean value true to enable GA tracking.
     */
    public void setTrackingEnabled(boolean enabled) {
        // This only writes the preference. The opt-out itself changes when the listener sees the
        // preference change.
        preferences.setGoogleAnalyticsTrackingDisabled(!enabled);
    }

    /**
     * Track screen visit.
     *
     * @param analyticsTracking screen name
     */
    public void sendEventTrackScreen(AnalyticsTracking analyticsTracking) {
        tracker.setScreenName(analyticsTracking.getScreenName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Track event data.
     *
     * @param analyticsTracking tracking data
     */
    public void sendCategorisedEvent(AnalyticsTracking analyticsTracking) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setAction(analyticsTracking.getAction())
                .setCategory(analyticsTracking.getCategory())
                .setLabel(analyticsTracking.getLable());
        tracker.send(eventBuilder.build());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("gaTrackingDisabled".equals(key)) {
            // When the value is absent it reads as false, so tracking stays enabled.
            analytics.setAppOptOut(
                    sharedPreferences.getBoolean("gaTrackingDisabled", false)
            );
        }
    }

    /**
     * A class used to process crashes and exceptions.
     */
    private static class ExceptionParser extends StandardExceptionParser {
        /**
         * These keys are passed to the parser as the packages it treats as the app's own. In
         * descriptions, each prefix is shortened to its one-letter value.
         */
        static final Map<String, String> packages = new HashMap<String, String>();

        static {
            packages.put("com.renreria.mate", "M");
            packages.put("com.renreria.ink", "W");
            packages.put("com.renreria.zushi", "Z");
        }

        public ExceptionParser(Context context) {
            super(context, packages.keySet());
        }

        @Override
        protected String getDescription(Throwable throwable, StackTraceElement element, String threadName) {
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append(throwable.getClass().getSimpleName());
            // The element can be null. In that case only the exception name and thread name are
            // written.
            if (element != null) {
                String className = element.getClassName();
                for (String p : packages.keySet()) {
                    if (className.startsWith(p)) {
                        className = className.replace(p, packages.get(p));
                        break;
                    }
                }
                // Example: a class named "com.renreria.mate.SplitActivity" comes out as
                // "NullPointerException (@M.SplitActivity:onCreate:64)", with " {main}" added when
                // a thread name is given.
                stringbuilder.append(String.format(" (@%s:%s:%s)",
                        className,
                        element.getMethodName(),
                        Integer.toString(element.getLineNumber())));
            }
            if (threadName != null) {
                stringbuilder.append(String.format(" {%s}", threadName));
            }
            return stringbuilder.toString();
        }
    }
}
