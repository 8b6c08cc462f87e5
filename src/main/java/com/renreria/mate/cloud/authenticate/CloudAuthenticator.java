/*
 * Declares the cloud operations on notes: export as video, text, document or slides, semantic
 * analysis, search, and fetching synced note ids. Each method gives its outcome to the listener
 * passed in rather than returning a value.
 */
package com.renreria.mate.cloud.authenticate;

import com.renreria.mate.cloud.CloudService;
import com.renreria.mate.listener.SyncNotesListener;

import java.util.List;

public interface CloudAuthenticator {
    void inkToVideo(String id, CloudService.InkToVideoListener listener);

    void performSemanticAnalysis(String languageKey, String id, String provider, CloudService.SemanticAnalysisListener listener);

    /**
     * idList takes several note ids, so one call can cover many notes.
     */
    void recognizeText(String languageKey, List<String> idList, CloudService.ExportAsTextListener listener);

    void exportDocument(String languageKey, List<String> idList, CloudService.DownloadDocumentListener listener);

    void exportToPowerPoint(String languageKey, List<String> idList, CloudService.DownloadDocumentListener listener);

    void searchFor(String query, CloudService.SearchListener listener);

    void getSyncedNoteIds(String lastLoggedUserId, SyncNotesListener onIdsSetReturnedListener);
}
