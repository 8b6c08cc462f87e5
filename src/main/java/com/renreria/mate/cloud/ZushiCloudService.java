/*
 * Implements CloudService as a process-wide singleton. It forwards every network request to a
 * CloudCommunicator, checks sign-in through NimbusAuthenticator and checks connectivity through
 * ConnectivityUtil. Callers obtain it from getInstance; the context from the first call builds the
 * communicator. Each request passes its listener to the communicator unchanged, and results come
 * back through that listener.
 */
package com.renreria.mate.cloud;

import android.content.Context;

import com.renreria.mate.cloud.authenticate.CloudAuthenticator;
import com.renreria.mate.cloud.authenticate.CloudCommunicator;
import com.renreria.mate.listener.SyncNotesListener;
import com.renreria.mate.util.ConnectivityUtil;
import com.renreria.nimbus.authentication.NimbusAuthenticator;

import java.util.List;

public class ZushiCloudService implements CloudService {

    private static final boolean DEBUG = false;
    private static final String TAG = ZushiCloudService.class.getSimpleName();
    /**
     * volatile so that, under double-checked locking, a thread that sees a non-null instance also
     * sees it fully constructed.
     */
    private static volatile ZushiCloudService instance;
    private Context context;
    private CloudAuthenticator cloudCommunicator;

    /**
     * Once the instance exists, the context given on later calls is ignored.
     */
    public static ZushiCloudService getInstance(Context context) {
        if (instance == null) {
            synchronized (ZushiCloudService.class) {
                if (instance == null) {
                    instance = new ZushiCloudService(context);
                }
            }
        }
        return instance;
    }

    private ZushiCloudService(Context context) {
        // Keeps the application context rather than the caller's; the communicator receives the
        // caller's context exactly as passed.
        this.context = context.getApplicationContext();
        cloudCommunicator = new CloudCommunicator(context);
    }

    public boolean isOnline() {
        // Answers from device connectivity alone; no request is made to the cloud here.
        return ConnectivityUtil.isNetworkAvailable(context);
    }

    @Override
    public boolean hasActiveAccount() {
        return NimbusAuthenticator.INSTANCE.getHasLoggedUser();
    }

    @Override
    public long getLastSyncTime() {
        // Always zero, because no sync time is tracked in this class.
        return 0L;
    }

    public void getSyncedNoteIds(String currentLoggedInUserID, SyncNotesListener syncNoteIdsListener) {
        // The communicator calls the listener back, and nothing is cached here.
        cloudCommunicator.getSyncedNoteIds(currentLoggedInUserID, syncNoteIdsListener);
    }



    @Override
    public void requestSearchText(String word, SearchListener listener) {
        cloudCommunicator.searchFor(word, listener);
    }

    @Override
    public void requestExportAsText(String languageKey, List<String> selectedNotes, ExportAsTextListener listener) {
        cloudCommunicator.recognizeText(languageKey, selectedNotes, listener);
    }

    @Override
    public void requestExportAsDocument(String languageKey, List<String> selectedNotes, DownloadDocumentListener listener) {
        cloudCommunicator.exportDocument(languageKey, selectedNotes, listener);
    }

    @Override
    public void requestExportAsPowerPoint(String languageKey, List<String> selectedNotes, DownloadDocumentListener listener) {
        cloudCommunicator.exportToPowerPoint(languageKey, selectedNotes, listener);
    }

    @Override
    public void requestExportAsVideo(String documentId, InkToVideoListener listener) {
        cloudCommunicator.inkToVideo(documentId, listener);
    }

    @Override
    public void requestSemanticAnalysis(String language, String documentId, String provider, SemanticAnalysisListener listener) {
        cloudCommunicator.performSemanticAnalysis(language, documentId, provider, listener);
    }

}
