package com.renreria.mate.event;

import com.renreria.mate.BaseActivity;
import com.renreria.mate.edit.AddStrokesEvent;
import com.renreria.mate.edit.CanvasEvent;
import com.renreria.mate.edit.LiveModeRenderer;
import com.renreria.mate.edit.SurfaceEvent;
import com.renreria.mate.edit.UpdateStrokeEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * Subscriber index for greenrobot EventBus, so registering a listed class needs no reflective
 * method scan. Each name string must match a method in that class taking exactly the listed event
 * type, or registration fails with an EventBusException. Unlisted arguments default to POSTING
 * mode, priority 0 and not sticky.
 */
public class EventBusIndex implements SubscriberInfoIndex {
    /**
     * Filled only in the static initializer and only read afterwards; class initialization makes
     * the full map visible to every thread.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // ASYNC runs each delivery on a pool thread, never the poster's or the main thread. The
        // same stroke, surface and canvas events also reach WillStrokeRenderer, with no order
        // between the two renderers.
        putIndex(new SimpleSubscriberInfo(LiveModeRenderer.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onUpdateStroke", UpdateStrokeEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onAddStrokes", AddStrokesEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onEventAsync", SurfaceEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onEventAsync", CanvasEvent.class, ThreadMode.ASYNC),
        }));

        // Same priority 3 as SmartpadService; between equal priorities, registration order decides
        // who runs first.
        putIndex(new SimpleSubscriberInfo(BaseActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", SparkSetup.BluetoothStatusEvent.class, ThreadMode.POSTING, 3, false),
            new SubscriberMethodInfo("onEvent", SparkSetup.BluetoothActionEvent.class),
        }));

    }

    /**
     * A second entry for the same class would replace the first.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * Returns null for classes not listed; EventBus then falls back to reflection for that class.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
