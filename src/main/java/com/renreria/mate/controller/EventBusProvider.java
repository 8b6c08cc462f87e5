/*
 * Lazily creates the app's shared EventBus instances, one per channel, on first request, using a
 * check, a lock on the class and a second check so concurrent callers get a single instance. The
 * app bus is also installed as the library's default bus, so EventBus.getDefault() returns it
 * afterwards. Both stroke buses get their own single-thread executor, which the library uses for
 * background and async subscribers, so their events run one at a time, in posting order, off the
 * main thread.
 */
package com.renreria.mate.controller;

import androidx.annotation.NonNull;

import com.renreria.mate.event.EventBusIndex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.greenrobot.eventbus.EventBus;

public class EventBusProvider {

    /**
     * Passed to logNoSubscriberMessages; while false, posting an event that nobody subscribes to
     * writes no log line.
     */
    private static final boolean DEBUG = false;

    private static EventBus appEventBus;

    private static EventBus sparkCommunicationBus;

    private static EventBus bluetoothEventBus;

    private static EventBus strokeDataHandlingBus;

    private static EventBus strokeSerializationBus;

    /**
     * Created together with its bus in getStrokeSerializerBus and null until that first call.
     */
    private static ExecutorService strokeSerializationExecutor;
    private static ExecutorService syncDataHandlingExecutor;

    private static ExecutorService strokeDataHandlingExecutor;

    public static EventBus getAppEventBus() {
        if(appEventBus == null) {
            synchronized (EventBusProvider.class) {
                if (appEventBus == null) {
                    // installDefaultEventBus builds the bus and also makes it the default
                    // instance. The library refuses a second install, and the guard above keeps
                    // this to one call.
                    appEventBus = EventBus.builder()
                            .addIndex(new EventBusIndex())
                            .logNoSubscriberMessages(DEBUG)
                            .installDefaultEventBus();
                }
            }
        }

        return appEventBus;
    }

    public static EventBus getSparkCommunicationEventBus() {
        if(sparkCommunicationBus == null) {
            synchronized (EventBusProvider.class) {
                if (sparkCommunicationBus == null) {
                    // Built without installing, so this bus is separate from the default one and
                    // subscribers must register on it directly.
                    sparkCommunicationBus = EventBus.builder()
                            .addIndex(new EventBusIndex())
                            .logNoSubscriberMessages(DEBUG)
                            .build();
                }
            }
        }

        return sparkCommunicationBus;
    }

    public static EventBus getBluetoothEventBus() {
        if(bluetoothEventBus == null) {
            synchronized (EventBusProvider.class) {
                if (bluetoothEventBus == null) {
                    bluetoothEventBus = EventBus.builder()
                            .addIndex(new EventBusIndex())
                            .logNoSubscriberMessages(DEBUG)
                            .build();
                }
            }
        }

        return bluetoothEventBus;
    }

    public static EventBus getStrokeDataHandlingEventBus() {
        if(strokeDataHandlingBus == null) {
            synchronized (EventBusProvider.class) {
                if (strokeDataHandlingBus == null) {
                    // The executor is made inside the lock with its bus, so the pair is created
                    // once. Its priority of NORM_PRIORITY - 2, that is 5 - 2 = 3, is below the
                    // default.
                    strokeDataHandlingExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                        @Override
                        public Thread newThread(@NonNull Runnable r) {
                            Thread thread = new Thread(r);
                            thread.setName("StrokeDataHandling");
                            thread.setPriority(Thread.NORM_PRIORITY - 2);
                            return thread;
                        }
                    });
                    strokeDataHandlingBus = EventBus.builder()
                            .addIndex(new EventBusIndex())
                            .executorService(strokeDataHandlingExecutor)
                            .logNoSubscriberMessages(DEBUG)
                            .build();
                }
            }
        }

        return strokeDataHandlingBus;
    }

    public static EventBus getStrokeSerializerBus() {
        if(strokeSerializationBus == null) {
            synchronized (EventBusProvider.class) {
                if (strokeSerializationBus == null) {
                    // Same construction as the stroke-data executor, but a separate thread, so
                    // serialization never queues behind stroke-data handling.
                    strokeSerializationExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                        @Override
                        public Thread newThread(@NonNull Runnable r) {
                            Thread thread = new Thread(r);
                            thread.setName("StrokeSerialization");
                            thread.setPriority(Thread.NORM_PRIORITY - 2);
                            return thread;
                        }
                    });
                    strokeSerializationBus = EventBus.builder()
                            .addIndex(new EventBusIndex())
                            .executorService(strokeSerializationExecutor)
                            .logNoSubscriberMessages(DEBUG)
                            .build();
                }
            }
        }

        return strokeSerializationBus;
    }

    /**
     * No bus of its own: sync events share the stroke-data bus and its single thread, so they are
     * serialized with stroke-data events.
     */
    public static EventBus getSyncDataHanlingEventBus() {
        return getStrokeDataHandlingEventBus();
    }
}
