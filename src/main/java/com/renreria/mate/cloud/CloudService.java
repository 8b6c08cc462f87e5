/*
 * Declares the cloud operations the app relies on: account and connectivity checks, fetching
 * synced note IDs, text search, exporting notes as text, document, slides or video, and semantic
 * analysis. Each request method returns nothing and reports its outcome later through the listener
 * passed in, which is one of the nested callback interfaces.
 */
package com.renreria.mate.cloud;

import com.renreria.mate.cloud.model.SemanticEntity;
import com.renreria.mate.listener.SyncNotesListener;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public interface CloudService {

    /**
     * ZushiCloudService always returns 0 here.
     */
    long getLastSyncTime();

    /**
     * True while a user is signed in to the cloud account this service works for.
     */
    boolean hasActiveAccount();

    void getSyncedNoteIds(String lastLoggedUserId, SyncNotesListener syncNotesListener);

    boolean isOnline();

    void requestSearchText(String word, SearchListener listener);

    void requestExportAsText(String languageKey, List<String> selectedNotes, ExportAsTextListener listener);

    void requestExportAsDocument(String languageKey, List<String> selectedNotes, DownloadDocumentListener listener);

    void requestExportAsPowerPoint(String languageKey, List<String> selectedNotes, DownloadDocumentListener listener);

    void requestExportAsVideo(String documentId, InkToVideoListener listener);

    void requestSemanticAnalysis(String language, String documentId, String provider, SemanticAnalysisListener listener);

    interface InkToVideoListener {
        void onSuccessfullyCreated(String url);

        void onFailure(String message);
    }

    /**
     * Used by both the document and the PowerPoint export. On success it receives the exported
     * file as a raw stream; on failure no error detail is passed.
     */
    interface DownloadDocumentListener {
        void onDocumentDownloaded(InputStream inputStream);

        void onFailure();
    }

    interface SearchListener {
        /**
         * Results arrive as a map keyed by note ID, together with the word that was searched.
         */
        void onSearchSuccess(String word, HashMap<String, String> noteIdToText);

        void onFailure(Throwable e);
    }

    interface ExportAsTextListener {
        void onExportAsTextSuccess(String documentId, String documentText);

        void onFailure(Throwable e);
    }

    interface SemanticAnalysisListener {
        void onAnalysisSuccess(List<SemanticEntity> semanticEntities);

        void onFailure(NetworkError networkError);
    }

}
