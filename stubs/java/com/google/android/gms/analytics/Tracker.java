// Stand-in for Google Analytics v3's Tracker (see GoogleAnalytics): logs each hit with the
// current screen name unless the app has opted out.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final String name;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String name) {
        this.analytics = analytics;
        this.name = name;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        if (!analytics.getAppOptOut()) {
            Log.d("GoogleAnalytics", name + " screen=" + screenName + " " + hit);
        }
    }
}
