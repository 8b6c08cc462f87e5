package com.renreria.mate.event;

import com.renreria.mate.BaseActivity;
import com.renreria.mate.LibraryActivity;
import com.renreria.mate.SettingsActivity;
import com.renreria.mate.controller.BaseNoteController;
import com.renreria.mate.controller.DeviceButtonController;
import com.renreria.mate.controller.ExportAsTextController;
import com.renreria.mate.controller.HWRRequestController;
import com.renreria.mate.controller.LibraryController;
import com.renreria.mate.controller.LibraryDialogController;
import com.renreria.mate.controller.LiveModeController;
import com.renreria.mate.controller.MergeController;
import com.renreria.mate.controller.OnBoardingController;
import com.renreria.mate.controller.PairNewSparkController;
import com.renreria.mate.controller.PreviewController;
import com.renreria.mate.controller.SettingsController;
import com.renreria.mate.controller.TextSearchController;
import com.renreria.mate.controller.edit.EditNoteController;
import com.renreria.mate.edit.AddStrokesEvent;
import com.renreria.mate.edit.CanvasEvent;
import com.renreria.mate.edit.EraseEvent;
import com.renreria.mate.edit.LiveModeRenderer;
import com.renreria.mate.edit.MoveEvent;
import com.renreria.mate.edit.SelectEvent;
import com.renreria.mate.edit.SurfaceEvent;
import com.renreria.mate.edit.UpdateStrokeEvent;
import com.renreria.mate.edit.WillStrokeRenderer;
import com.renreria.mate.edit.WriteEvent;
import com.renreria.mate.event.cloud.CloudHWRErrorEvent;
import com.renreria.mate.event.cloud.CloudHWRSearchNotesResultEvent;
import com.renreria.mate.event.cloud.CloudHWRTextResponseEvent;
import com.renreria.mate.event.cloud.CloudLoginSuccessfulEvent;
import com.renreria.mate.event.cloud.CloudLogoutEvent;
import com.renreria.mate.event.cloud.SyncStatusEvent;
import com.renreria.mate.event.livemode.CurrentPathEvent;
import com.renreria.mate.event.livemode.LiveModeErrorEvent;
import com.renreria.mate.event.livemode.LiveModeStatusEvent;
import com.renreria.mate.event.livemode.NewPathEvent;
import com.renreria.mate.event.livemode.StartFragmentLiveModeEvent;
import com.renreria.mate.event.livemode.StartNewLayerEvent;
import com.renreria.mate.event.livemode.StartNewPageEvent;
import com.renreria.mate.fragment.settings.FragmentEnterLiveMode;
import com.renreria.mate.fragment.settings.FragmentSettingsInkspace;
import com.renreria.mate.service.BluetoothLeServiceStatus;
import com.renreria.mate.service.SmartpadService;
import com.renreria.mate.service.SparkConnectActionEvent;
import com.renreria.mate.service.SparkController;
import com.renreria.mate.service.SparkNoteTransferredEvent;
import com.renreria.mate.service.SparkSetupController;
import com.renreria.mate.view.SparkNotificationOverlay;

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

        // Modes are mixed here: unmarked entries run in the posting thread, MAIN ones on the
        // Android main thread, queued there when posted from another thread. None of them is
        // sticky.
        putIndex(new SimpleSubscriberInfo(SettingsController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", CloudLoginSuccessfulEvent.class),
            new SubscriberMethodInfo("onEventMainThread", CloudLogoutEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", SyncStatusEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDeviceSyncCompletedMainThread", SparkNoteTransferCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDeviceSyncCompletedMainThread", SparkBatteryInfoRetrievedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRequestFirmwareUpdateEvent", FirmwareUpdateStatusEvent.class),
            new SubscriberMethodInfo("onFirmwareUpdateProgressEvent", FirmwareUpdateProgressEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onStartFragmentLiveModeErrorEvent", LiveModeErrorEvent.class),
            new SubscriberMethodInfo("onEvent", SparkSetup.BluetoothStatusEvent.class),
        }));

        // Sticky entries receive the last event of that type posted with postSticky as soon as the
        // controller registers, so events posted before registration are not lost.
        putIndex(new SimpleSubscriberInfo(LibraryController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", SelectionItemEvent.class),
            new SubscriberMethodInfo("onLocalMigrationCompleted", MigrationCompletedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onShadowMigrationCompleted", ShadowsMigratedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEvent", TagUpdatedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEvent", TagRemovedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", SyncStatusEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEvent", CloudLoginSuccessfulEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onEvent", ChangeAnimationEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onEvent", MoveAnimationFinishedEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onEventMainThread", MergeController.MergeNotesStatusEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", ExportErrorEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEvent", CloudLogoutEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onEvent", SparkSetup.BluetoothStatusEvent.class),
            new SubscriberMethodInfo("onEvent", SparkStopServiceActionEvent.class),
            new SubscriberMethodInfo("onEvent", SparkNoteTransferProgressEvent.class),
            new SubscriberMethodInfo("onEvent", SparkNoteTransferCompletedEvent.class),
            new SubscriberMethodInfo("onEvent", SparkErrorEvent.class),
            new SubscriberMethodInfo("onEvent", ExportDialogEvent.class, ThreadMode.POSTING, 0, true),
        }));

        putIndex(new SimpleSubscriberInfo(OnBoardingController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", CloudLoginSuccessfulEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onEvent", StartOverPairingEvent.class),
        }));

        // The string "PopFragmentEvent" is the handler's method name, not the event class;
        // SettingsActivity lists the same three handlers.
        putIndex(new SimpleSubscriberInfo(LibraryActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onStartFragmentLiveModeEvent", StartFragmentLiveModeEvent.class),
            new SubscriberMethodInfo("onStartLiveModeEvent", LiveModeStatusEvent.class),
            new SubscriberMethodInfo("PopFragmentEvent", PopFragmentEvent.class),
        }));

        // AddNotesEvent goes to a method named onEvent yet runs on the main thread; the mode comes
        // from this entry, not from the method name.
        putIndex(new SimpleSubscriberInfo(PreviewController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", RefreshPageEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", SparkErrorEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", ExportErrorEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", CloudLogoutEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", SyncStatusEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEvent", AddNotesEvent.class, ThreadMode.MAIN, 0, true),
        }));

        // Priority 3 puts this BluetoothStatusEvent handler ahead of the priority 0 ones in other
        // classes, called in descending priority in the posting thread. A handler there may call
        // cancelEventDelivery to stop lower ones.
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

        putIndex(new SimpleSubscriberInfo(EditNoteController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSyncStatusEvent", SyncStatusEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", UndoRedoEvent.class, ThreadMode.MAIN, 0, true),
        }));

        // ASYNC runs each delivery on a pool thread, never the poster's or the main thread. The
        // same stroke, surface and canvas events also reach WillStrokeRenderer, with no order
        // between the two renderers.
        putIndex(new SimpleSubscriberInfo(LiveModeRenderer.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onUpdateStroke", UpdateStrokeEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onAddStrokes", AddStrokesEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onEventAsync", SurfaceEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onEventAsync", CanvasEvent.class, ThreadMode.ASYNC),
        }));

        putIndex(new SimpleSubscriberInfo(ExportAsTextController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", CloudHWRTextResponseEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(DeviceButtonController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", SparkErrorEvent.class),
            new SubscriberMethodInfo("onEvent", SparkStopServiceActionEvent.class),
            new SubscriberMethodInfo("onEventMainThread", SparkBatteryInfoRetrievedEvent.class, ThreadMode.MAIN, 0, true),
        }));

        putIndex(new SimpleSubscriberInfo(FragmentSettingsInkspace.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", SyncStatusEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(BaseNoteController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", NoteAvailableEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", CloudLogoutEvent.class, ThreadMode.MAIN, 0, true),
        }));

        putIndex(new SimpleSubscriberInfo(SparkSetupController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", SparkSetup.BluetoothStatusEvent.class),
            new SubscriberMethodInfo("onEvent", SparkConnectionStatusEvent.class),
            new SubscriberMethodInfo("onEvent", SparkErrorEvent.class),
            new SubscriberMethodInfo("onEvent", SparkNameRetrievedEvent.class),
            new SubscriberMethodInfo("onEvent", SparkRequestCompletedEvent.class),
        }));

        // Same priority 3 as SmartpadService; between equal priorities, registration order decides
        // who runs first.
        putIndex(new SimpleSubscriberInfo(BaseActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", SparkSetup.BluetoothStatusEvent.class, ThreadMode.POSTING, 3, false),
            new SubscriberMethodInfo("onEvent", SparkSetup.BluetoothActionEvent.class),
        }));

        // Every handler runs on a pool thread, so two events posted in sequence may be processed
        // concurrently or out of order.
        putIndex(new SimpleSubscriberInfo(WillStrokeRenderer.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventAsync", EraseEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onEventAsync", WriteEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onEventAsync", SelectEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onEventAsync", MoveEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onUpdateStroke", UpdateStrokeEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onEventAsync", SurfaceEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onEventAsync", CanvasEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("setPaint", SetPaintEvent.class, ThreadMode.ASYNC),
        }));

        putIndex(new SimpleSubscriberInfo(TextSearchController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", CloudHWRSearchNotesResultEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", CloudLoginSuccessfulEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(FragmentEnterLiveMode.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLiveModeErrorEvent", LiveModeErrorEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(SettingsActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onStartFragmentLiveModeEvent", StartFragmentLiveModeEvent.class),
            new SubscriberMethodInfo("onStartLiveModeEvent", LiveModeStatusEvent.class),
            new SubscriberMethodInfo("PopFragmentEvent", PopFragmentEvent.class),
            new SubscriberMethodInfo("onEvent", SparkStopServiceActionEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(PairNewSparkController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", StartOverPairingEvent.class),
        }));

        // UnpairDeviceEvent is the only non-sticky entry here; transfer, error and battery events
        // posted sticky before the overlay registers are still delivered.
        putIndex(new SimpleSubscriberInfo(SparkNotificationOverlay.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", SparkNoteTransferProgressEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", SparkNoteTransferCompletedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", SparkErrorEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", SparkBatteryLowEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEvent", UnpairDeviceEvent.class, ThreadMode.MAIN),
        }));

        // Only the note-transfer handler is ASYNC; all others run in the posting thread, so the
        // poster waits until they return.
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

        putIndex(new SimpleSubscriberInfo(LibraryDialogController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", SparkNoteTransferProgressEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onLogeedIn", CloudLoginSuccessfulEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(HWRRequestController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", CloudHWRErrorEvent.class),
        }));

        // Sticky entries replay the last path, error and status events on registration;
        // CurrentPathEvent and the page and layer events arrive only if posted afterwards.
        putIndex(new SimpleSubscriberInfo(LiveModeController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCurrentPathEvent", CurrentPathEvent.class),
            new SubscriberMethodInfo("onNewPathEvent", NewPathEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onStartNewPageEvent", StartNewPageEvent.class),
            new SubscriberMethodInfo("onStartNewLayerEvent", StartNewLayerEvent.class),
            new SubscriberMethodInfo("onLiveModeErrorEvent", LiveModeErrorEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onLiveModeStatusEvent", LiveModeStatusEvent.class, ThreadMode.POSTING, 0, true),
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
