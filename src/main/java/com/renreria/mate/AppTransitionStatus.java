package com.renreria.mate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.AppToBackgroundEvent;
import com.renreria.mate.event.AppToForegroundEvent;

/**
 * Tells the smartpad service when the app's screens leave the foreground and come back: it counts
 * the started screens and posts AppToBackgroundEvent when the last one stops, AppToForegroundEvent
 * when the first one starts again.
 */
public class AppTransitionStatus implements Application.ActivityLifecycleCallbacks {

    private int startedActivities;

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            EventBusProvider.getSparkCommunicationEventBus().post(new AppToForegroundEvent());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            EventBusProvider.getSparkCommunicationEventBus().post(new AppToBackgroundEvent());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
