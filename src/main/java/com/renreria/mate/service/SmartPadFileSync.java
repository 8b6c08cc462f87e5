package com.renreria.mate.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.SyncListener;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.controller.SparkDataProcessor;
import com.renreria.mate.event.SparkErrorEvent;
import com.renreria.mate.event.SparkNoteTransferCompletedEvent;
import com.renreria.mate.event.SparkNoteTransferProgressEvent;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.InkSpaceAccountPreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.tools.ToolConfig;
import com.renreria.mate.util.NoteUtils;
import com.renreria.mate.util.RasterCacheUtils;
import com.renreria.smartpad.SmartPadClient;
import com.renreria.smartpad.callbacks.SmartPadSyncCallback;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.PathPointPhase;
import com.renreria.smartpad.enums.PenType;
import com.renreria.smartpad.enums.SmartPadError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Callback for file sync and database transaction executor
 */
class SmartPadFileSync implements SmartPadSyncCallback {

    /**
     * Debug tag and switch; DEBUG is false, so no debug output is produced.
     */
    private static final String TAG = "SparkController SFS";
    private static final boolean DEBUG = false;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US);

    // number of CRC failures tolerated before giving up on a file
    private static final int CRC_ERROR_TRY_COUNT = 3;

    private final InkSpaceAccountPreferences inkspacePreferences;
    private final EventBus communicationEventBus; // communication bus, a unique instance
    private final EventBus dataEventBus; // data processing and ui related bus
    private final DevicePreferences preferences;
    private final SparkDataProcessor dataProcessor; // data handler, unique instance

    // whether the library stopped syncing in the middle of a session
    private boolean wasSyncInterrupted = false;
    private boolean transferringPages;
    private Note tempNote; // temporary note used to store strokes
    private boolean createFirstLayer = false; // flag that indicates we should create first layer before starting any new stroke
    private int currentNoteIndex;
    private int totalNoteCount;
    private boolean transferSessionFinished = false;
    private int syncedFilesBeforeInterruption = 0;
    private int currentFileIndex = 0;
    private int CRCErrorCounter = 0;
    private final Object locker = new Object();

    private SmartPadClient smartPadClient; // SmartPad client, unique instance
    private HandlerThread syncThread;
    private Handler syncHandler;
    private final DatabaseManager databaseManager;
    private FirebaseAnalyticsUtils firebaseAnalyticsUtils;
    private final Context context;

    /**
     * Constructor
     */
    SmartPadFileSync(Context context, SparkDataProcessor sparkDataProcessor) {
        this.context = context;
        inkspacePreferences = Preferences.getInkspaceAccountPreferences(context);
        communicationEventBus = EventBusProvider.getSparkCommunicationEventBus();
        dataEventBus = EventBusProvider.getStrokeDataHandlingEventBus();
        preferences = Preferences.getDevicePreferences(context);
        dataProcessor = sparkDataProcessor;
        databaseManager = DatabaseManager.getInstance(context);
        syncThread = new HandlerThread("SmartPadSyncHandlerThread");
        syncThread.start();
        syncHandler = new Handler(syncThread.getLooper());
        firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(context);
    }

    @Override
    public void onPathDescriptor(long timeStamp, PenType penType, byte[] penId, boolean newLayer) {
        // The first path of a session always opens a layer, even if newLayer is false; after that
        // only newLayer does.
        if (createFirstLayer) {
            createLayer();
            createFirstLayer = false;
        } else {
            if (newLayer) {
                createLayer();
            }
        }

        int penTypeInt = ToolConfig.mapPenType(penType);
        dataProcessor.setTool(penTypeInt);
    }

    @Override
    public void onPathPoint(int x, int y, int pressure, PathPointPhase pathPointPhase, long timestampMs) {
        switch (pathPointPhase) {
            case BEGIN:
                dataProcessor.onStrokeStart(x, y, pressure);
                break;
            case MOVE:
                dataProcessor.onStrokePoint(x, y, pressure);
                break;
            case END:
                dataProcessor.onStrokeEnd(x, y, pressure);
                break;
        }
    }

    @Override
    public void onSyncStarted(int filesCount) {
        // Set before initTempNote, which clears it again for Discovery and Columbia Consumer
        // devices because they already got their first layer.
        createFirstLayer = true;
        // With zero files there is no temp note and no progress event.
        if (filesCount > 0) {
            initTempNote();
            // Notes saved earlier in this page transfer count toward the total. For example, 2
            // saved plus 5 reported gives 7, and the event shows 3 of 7.
            totalNoteCount = currentNoteIndex + filesCount;
            SparkNoteTransferProgressEvent event = new SparkNoteTransferProgressEvent(currentNoteIndex + 1, totalNoteCount);
            communicationEventBus.post(event);
        }
    }

    @Override
    public void onSyncInterrupted(SmartPadError error) {
        // Keep how many files were already synced so updateFileIndices can offset the device's
        // restarted indices.
        syncedFilesBeforeInterruption = currentFileIndex;
        wasSyncInterrupted = true;
        transferringPages = false;
        if (smartPadClient != null) {

            // No files or an unknown error ends the connection. Any other error restarts sync at
            // once. With no client set, only the state above changes.
            if (error == SmartPadError.ERROR_NO_FILES_IN_MEMORY || error == SmartPadError.ERROR_UNKNOWN) {
                smartPadClient.disconnect();
            } else {
                smartPadClient.sync(true);//retry sync after interruption
            }
        }
    }

    @Override
    public void onSyncComplete() {
        wasSyncInterrupted = false;
        preferences.setDeviceLastSyncTime(System.currentTimeMillis()); // store sync time
        transferringPages = false;
        SparkNoteTransferCompletedEvent event = new SparkNoteTransferCompletedEvent(totalNoteCount);
        communicationEventBus.post(event);
    }

    // called for every transferred file; the return value tells whether to go on with the next one
    @Override
    public boolean onFileTransferred(int fileIndex, int currentFilesCount, int fileSize, final long fileDateTime) {
        boolean shouldTransferNextFile = false;
        updateFileIndices(fileIndex, currentFilesCount);
        firebaseAnalyticsUtils.makeContentTransferAnalyticsEvent("Any", totalNoteCount);

        // A file arrived, so the CRC retry budget starts over for the next one.
        CRCErrorCounter = 0;

        // The save runs asynchronously; the listener shares locker so this thread can wait for it.
        final SyncListener<Note> syncerListener = new SyncListener<Note>(locker);
        synchronized (locker) {
            // wait until note finished creating.
            if (NoteUtils.noteHasStrokes(tempNote)) {
                tempNote.setCreationDate(fileDateTime);
                // The library shows the page's thumbnail as soon as the note joins it.
                RasterCacheUtils.generateThumbnail(context, tempNote);
                databaseManager.addNote(tempNote, syncerListener);
                // Blocks this callback until the listener is finished; the loop re-checks after
                // every wakeup, and an interrupt is only printed, so waiting goes on.
                while (!syncerListener.isFinished()) {
                    try {
                        locker.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Returning false tells the library not to transfer the next file. A page without
        // strokes is not saved: it is skipped and the transfer goes on.
        if (!NoteUtils.noteHasStrokes(tempNote)) {
            shouldTransferNextFile = true;
        } else if (syncerListener.getResult() == null) {
            // saving note has failed
            final EventBus sparkCommunicationEventBus = EventBusProvider.getSparkCommunicationEventBus();
            sparkCommunicationEventBus.post(new SparkErrorEvent(5003));
        } else {
            // saving note has succeeded
            currentNoteIndex++;
            transferSessionFinished = false;
            Date d = new Date();
            d.setTime(fileDateTime);
            final SparkNoteTransferProgressEvent event = new SparkNoteTransferProgressEvent(fileDateTime, currentNoteIndex, totalNoteCount);
            dataEventBus.post(new SparkNoteTransferredEvent(event));
            shouldTransferNextFile = true;
        }
        return shouldTransferNextFile;
    }

    private void updateFileIndices(int filesCurrentIndex, int filesRemainingCount) {
        // after an interruption the device restarts counting, so add the files synced before it
        if (wasSyncInterrupted) {
            // For example, 4 files synced before the interruption and a reported index of 2 give
            // 6.
            filesCurrentIndex = filesCurrentIndex + syncedFilesBeforeInterruption;
        }
        currentFileIndex = filesCurrentIndex;

        // grow the total when the device reports more files than expected
        if (filesCurrentIndex + filesRemainingCount > totalNoteCount) {
            totalNoteCount = filesCurrentIndex + filesRemainingCount;
        }
    }

    @Override
    public boolean onCRCFailed() {
        // True asks for a retry. Failures 1 and 2 retry, and the third returns false. The counter
        // resets on each transferred or invalid file.
        CRCErrorCounter++;
        return CRCErrorCounter < CRC_ERROR_TRY_COUNT;
    }

    @Override
    public void onInvalidFileReceived(int fileIndex, int currentFilesCount) {
        updateFileIndices(fileIndex, currentFilesCount);
        // An invalid file is reported as an error, and its CRC failures do not carry over to the
        // next file.
        CRCErrorCounter = 0;

        final EventBus sparkCommunicationEventBus = EventBusProvider.getSparkCommunicationEventBus();
        sparkCommunicationEventBus.post(new SparkErrorEvent(5003));
    }

    @Override
    public void onFileDeleted() {
        initTempNote();
    }

    @Override
    public void onError(SmartPadError smartPadError) {
        // Expects setSmartPadClient to have been called before a busy error can arrive.
        if (smartPadError.equals(SmartPadError.ERROR_DEVICE_IS_BUSY)) {
            smartPadClient.disconnect();
        }
    }

    boolean isTransferringPages() {
        return transferringPages;
    }

    void setTransferringPages(boolean transferringPages) {
        this.transferringPages = transferringPages;
    }

    void setSmartPadClient(SmartPadClient smartPadClient) {
        this.smartPadClient = smartPadClient;
    }

    Handler getSyncHandler() {
        return syncHandler;
    }

    /**
     * Call before a new transfer so progress counts start from zero.
     */
    void startNewPageTransfer() {
        // reset counters to prevent garbage from previous transmission
        CRCErrorCounter = 0;
        currentNoteIndex = 0;
        totalNoteCount = 0;
        transferringPages = true;
        transferSessionFinished = false;
    }

    void stopNoteTransfer() {
        // report an error if a transfer with notes was stopped midway
        if (transferringPages) {
            transferringPages = false;
            if (totalNoteCount > 0) {
                communicationEventBus.post(new SparkErrorEvent(5002));
            }
        }
    }

    private void createLayer() {
        // The processor is reset before it gets the new layer so no stroke state carries across
        // layers. Requires tempNote to exist.
        dataProcessor.reset();
        final Layer layer = new Layer(tempNote);
        tempNote.addLayer(layer);
        dataProcessor.setLayer(layer);
    }

    // initialise temporary note object, where strokes will be stored temporarily before they go into database
    private void initTempNote() {
        tempNote = new Note(System.currentTimeMillis(), preferences.getPreferredOrientation(),
                preferences.getWidthDP(), preferences.getHeightDP());

        tempNote.setLanguage(inkspacePreferences.getCloudHWRLanguage());
        // Discovery and Columbia Consumer devices get their layer up front
        if (preferences.getDeviceType().equals(DeviceType.DISCOVERY) || preferences.getDeviceType().equals(DeviceType.COLUMBIA_CONSUMER)) {
            createLayer();
            createFirstLayer = false;
        }
    }

    //reset the smartPadFileSync
    public void reset() {
        wasSyncInterrupted = false;
        transferSessionFinished = false;
        transferringPages = false;
        createFirstLayer = false;
    }
}
