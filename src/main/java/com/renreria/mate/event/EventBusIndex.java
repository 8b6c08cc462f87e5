/*
 * Builds a static EventBus subscriber index once, when the class loads, so the bus can find
 * subscriber methods here instead of scanning each class by reflection. Each putIndex call
 * registers one subscriber class with the method names and event types it handles, plus an
 * optional thread mode, priority and sticky flag. getSubscriberInfo only reads the finished map.
 */
package com.renreria.mate.event;

import com.renreria.mate.BaseActivity;
import com.renreria.mate.controller.PairNewSparkController;
import com.renreria.mate.controller.edit.EditNoteController;
import com.renreria.mate.edit.AddStrokesEvent;
import com.renreria.mate.edit.CanvasEvent;
import com.renreria.mate.edit.LiveModeRenderer;
import com.renreria.mate.edit.SurfaceEvent;
import com.renreria.mate.edit.UpdateStrokeEvent;
import com.renreria.mate.edit.WillStrokeRenderer;
import com.renreria.mate.event.cloud.SyncStatusEvent;
import com.renreria.mate.event.livemode.LiveModeStatusEvent;
import com.renreria.mate.settings.fragments.FragmentSettingsInkspace;
import com.renreria.mate.service.BluetoothLeServiceStatus;
import com.renreria.mate.service.SmartpadService;
import com.renreria.mate.service.SparkConnectActionEvent;
import com.renreria.mate.service.SparkController;
import com.renreria.mate.service.SparkNoteTransferredEvent;
import com.renreria.mate.service.SparkSetupController;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class EventBusIndex implements SubscriberInfoIndex {
    /**
     * Written only inside the static block, during class initialization. The JVM finishes that
     * before any other thread can use the class, so later reads need no locking.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();






        // Passing true tells EventBus to also look up the superclass's entry. Entries given only a
        // name and type default to the posting thread, priority 0 and not sticky. The
        // BluetoothStatusEvent handler has priority 3, so it runs before priority-0 posting-thread
        // handlers of that event, such as SparkSetupController's.
        putIndex(new SimpleSubscriberInfo(SmartpadService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", AppToBackgroundEvent.class),
            new SubscriberMethodInfo("onEvent", AppToForegroundEvent.class),
            new SubscriberMethodInfo("onEvent", RequestConnectionEvent.class),
            new SubscriberMethodInfo("onEvent", SparkNoteTransferProgressEvent.class),
            new SubscriberMethodInfo("onEvent", SparkNoteTransferCompletedEvent.class),
            new SubscriberMethodInfo("onEvent", SparkErrorEvent.class),
            new SubscriberMethodInfo("onEvent", SparkStopServiceActionEvent.class),
            new SubscriberMethodInfo("onEvent", BluetoothLeServiceStatus.class),
            new SubscriberMethodInfo("onEvent", SparkSetup.BluetoothStatusEvent.class, ThreadMode.POSTING, 3, false),
            new SubscriberMethodInfo("onEvent", SparkConnectionStatusEvent.class),
        }));

        // Both handlers are sticky and run on the main thread. When the controller registers, it
        // is handed the last SyncStatusEvent and UndoRedoEvent posted, not only ones posted later.
        putIndex(new SimpleSubscriberInfo(EditNoteController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSyncStatusEvent", SyncStatusEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", UndoRedoEvent.class, ThreadMode.MAIN, 0, true),
        }));

        // ASYNC hands each event to a background pool thread. Stroke, surface and canvas handlers
        // may therefore overlap one another and never run on the main thread.
        putIndex(new SimpleSubscriberInfo(LiveModeRenderer.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onUpdateStroke", UpdateStrokeEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onAddStrokes", AddStrokesEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onEventAsync", SurfaceEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onEventAsync", CanvasEvent.class, ThreadMode.ASYNC),
        }));



        // Runs on the main thread like EditNoteController's handler for the same event, but is not
        // sticky, so it sees only events posted after registration.
        putIndex(new SimpleSubscriberInfo(FragmentSettingsInkspace.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", SyncStatusEvent.class, ThreadMode.MAIN),
        }));


        // All five handlers use the defaults: posting thread, priority 0, not sticky.
        putIndex(new SimpleSubscriberInfo(SparkSetupController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", SparkSetup.BluetoothStatusEvent.class),
            new SubscriberMethodInfo("onEvent", SparkConnectionStatusEvent.class),
            new SubscriberMethodInfo("onEvent", SparkErrorEvent.class),
            new SubscriberMethodInfo("onEvent", SparkNameRetrievedEvent.class),
            new SubscriberMethodInfo("onEvent", SparkRequestCompletedEvent.class),
        }));

        // Uses priority 3 for BluetoothStatusEvent, the same as SmartpadService, so both run ahead
        // of SparkSetupController's default-priority handler.
        putIndex(new SimpleSubscriberInfo(BaseActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", SparkSetup.BluetoothStatusEvent.class, ThreadMode.POSTING, 3, false),
            new SubscriberMethodInfo("onEvent", SparkSetup.BluetoothActionEvent.class),
        }));





        putIndex(new SimpleSubscriberInfo(PairNewSparkController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", StartOverPairingEvent.class),
        }));


        // Only SparkNoteTransferredEvent goes to a background thread; the other handlers run on
        // whichever thread posts. Each method name must match a method in the subscriber that
        // takes the listed event type, because EventBus looks it up by name and type when the
        // class registers.
        putIndex(new SimpleSubscriberInfo(SparkController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", SparkConnectActionEvent.class),
            new SubscriberMethodInfo("onEvent", SparkDisconnectActionEvent.class),
            new SubscriberMethodInfo("onEvent", SparkStopServiceActionEvent.class),
            new SubscriberMethodInfo("onEvent", SparkRequestEvent.class),
            new SubscriberMethodInfo("onEvent", UnpairDeviceRequested.class),
            new SubscriberMethodInfo("onEvent", SparkWriteNameEvent.class),
            new SubscriberMethodInfo("onEvent", SparkWriteCurrentTimeEvent.class),
            new SubscriberMethodInfo("onEventAsync", SparkNoteTransferredEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onRequestLiveModeEvent", LiveModeStatusEvent.class),
            new SubscriberMethodInfo("onRequestFirmwareUpdateEvent", FirmwareUpdateStatusEvent.class),
            new SubscriberMethodInfo("onPairNewDeviceEvent", PairNewDeviceEvent.class),
        }));




    }

    /**
     * The map is keyed by subscriber class, so a second entry for the same class would replace the
     * first.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // A null result tells EventBus this index has no entry for the class, so it goes on to
        // other indexes or to reflection.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
