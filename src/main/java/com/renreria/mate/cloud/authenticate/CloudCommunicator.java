/*
 * Implements the cloud operations by building Retrofit calls on two service clients, one for
 * exports and one for search, and enqueuing them, so results arrive later in callbacks that turn
 * HTTP outcomes into listener calls. recognizeText and both document exports first check that a
 * user is logged in and that the id list is non-null. Each then picks an ExportFormat name and
 * shares one of the callback factories below. Response bodies are either read fully into a string
 * by parseStringFromResponseBody or handed over as a stream. Synced note ids take a separate path
 * through OkHttpCaller with the legacy token, and the JSON reply is parsed here into a set of
 * local ids.
 */
package com.renreria.mate.cloud.authenticate;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.renreria.mate.cloud.CloudService;
import com.renreria.mate.cloud.NetworkError;
import com.renreria.mate.cloud.NimbusExportServices;
import com.renreria.mate.cloud.NimbusSearchServices;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.model.ExportFormat;
import com.renreria.mate.cloud.model.InkModel;
import com.renreria.mate.cloud.model.NimbusInkToTextCachingResult;
import com.renreria.mate.cloud.model.NimbusSearchResult;
import com.renreria.mate.cloud.model.NimbusSemanticResult;
import com.renreria.mate.cloud.model.SearchResult;
import com.renreria.mate.cloud.model.SemanticEntity;
import com.renreria.mate.cloud.zushi.MigrationHelper;
import com.renreria.mate.listener.SyncNotesListener;
import com.renreria.mate.model.LibraryNote;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.nimbus.authentication.NimbusAuthenticator;
import com.renreria.nimbus.core.NimbusBaseClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CloudCommunicator extends NimbusBaseClient implements CloudAuthenticator {

    private static final String TAG = "CloudCommunicator";
    private static final boolean DEBUG = false;

    /**
     * Retrofit client rooted at NIMBUS_SEARCH_PATH, used for plain-text search and for ink-to-text
     * cache lookups.
     */
    private final NimbusSearchServices nimbusSearchServices;
    /**
     * Retrofit client rooted at NIMBUS_EXPORT_PATH; every exportDocuments call, from video to
     * PowerPoint, goes through it and differs only in format name and arguments.
     */
    private final NimbusExportServices nimbusExportServices;
    private final Context context;
    /**
     * Lenient Gson, so the semantic-analysis JSON is parsed with relaxed syntax rules.
     */
    private final Gson gson;
    /**
     * Used only by getSyncedNoteIds, which authenticates with the legacy token instead of the
     * token provider given to the Retrofit clients.
     */
    private final OkHttpCaller caller;
    private final NimbusAuthenticator nimbusAuthenticator;

    private static final String NIMBUS_SEARCH_PATH = "search/";
    private static final String NIMBUS_EXPORT_PATH = "will2services/";
    /**
     * Reported alongside every successful recognizeText result.
     */
    private static final String HWR_EXPORT_MIME_TYPE = "text";
    /**
     * Keys of the sync-ids reply: each id sits at hits.hits[i]._source.inkSpaceDocumentId and is
     * read in handleReceivedNodeIdsResponse.
     */
    private static final String JSON_RESPONSE_SOURCE = "_source";
    private static final String JSON_RESPONSE_NOTE_ID_HITS = "hits";
    private static final String JSON_RESPONSE_NOTE_ID = "inkSpaceDocumentId";


    /**
     * Login state is read from the shared authenticator instance at each call rather than cached
     * here; both service clients get its token provider once, at construction.
     */
    public CloudCommunicator(Context context){
        this.context = context;
        caller = new OkHttpCaller();
        nimbusAuthenticator = NimbusAuthenticator.INSTANCE;
        nimbusExportServices = createClient(NIMBUS_EXPORT_PATH,NimbusExportServices.class, nimbusAuthenticator.getNimbusAccessTokenProvider(), null);
        nimbusSearchServices = createClient(NIMBUS_SEARCH_PATH,NimbusSearchServices.class, nimbusAuthenticator.getNimbusAccessTokenProvider(), null);
        gson = new GsonBuilder().setLenient().create();
    }

    @Override
    public void inkToVideo(String id, CloudService.InkToVideoListener listener) {

        // Without a logged user the listener fails at once and no request is made.
        if(!nimbusAuthenticator.getHasLoggedUser()){
            listener.onFailure("No active user or no rights.");
            return;
        }

        // The single id is wrapped in a one-element list because the export call takes a list;
        // language and provider are left null for video.
        Call<ResponseBody> call = nimbusExportServices.exportDocuments(ExportFormat.Video.INSTANCE.getName(), null, null, Collections.singletonList(id));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody body = response.body();
                if(response.isSuccessful() && body != null) {
                    // The raw body text is passed on unchanged; null here means the body could not
                    // be read, which is reported as a failure with no status code.
                    String analyseResultJson = parseStringFromResponseBody(body);
                    if(analyseResultJson != null) {
                        listener.onSuccessfullyCreated(analyseResultJson);
                        return;
                    }
                    listener.onFailure("Couldn't proceed");
                }else{
                    listener.onFailure("Couldn't proceed. Response code :"+response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport errors surface only as the throwable's message, which may be null.
                listener.onFailure(t.getMessage());
            }
        });
    }

    @Override
    public void performSemanticAnalysis(String languageKey, String id, String provider, CloudService.SemanticAnalysisListener listener) {
        // No login check precedes this call, so a rejection comes back as an HTTP status and is
        // mapped by NetworkError.fromErrorCode below.
        Call<ResponseBody> call = nimbusExportServices.exportDocuments(ExportFormat.Semantic.INSTANCE.getName(), languageKey, provider, Collections.singletonList(id));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody body = response.body();
                if(response.isSuccessful() && body != null) {
                    final String analyseResultJson = parseStringFromResponseBody(body);
                    if(analyseResultJson != null) {
                        // The body is a JSON array of results, each holding ink models that each
                        // hold semantic entities; the two loops flatten them in order, so two
                        // results with two models of three entities each give twelve entities.
                        final ArrayList<NimbusSemanticResult> serverResultEntities = gson.fromJson(analyseResultJson, new TypeToken<ArrayList<NimbusSemanticResult>>(){}.getType());
                        List<SemanticEntity> semanticEntities = new ArrayList<>();
                        for (NimbusSemanticResult serverEntity: serverResultEntities) {
                            List<InkModel> inkModels = serverEntity.getInkModels();
                            for(InkModel inkModel : inkModels) {
                                semanticEntities.addAll(inkModel.getSemanticEntities());
                            }
                        }
                        listener.onAnalysisSuccess(semanticEntities);
                        return;
                    }
                } else {
                    // Unsuccessful responses are mapped by status code and return here, before the
                    // UNKNOWN fallback.
                    NetworkError error = NetworkError.fromErrorCode(response.code());
                    listener.onFailure(error);
                    return;
                }
                // Reached only when a successful response's body is null or could not be read as a
                // string.
                listener.onFailure(NetworkError.UNKNOWN);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Every transport failure is reported as a timeout, whatever the throwable says.
                listener.onFailure(NetworkError.CONNECTION_TIMED_OUT);
            }
        });
    }

    @Override
    public void recognizeText(String languageKey, final List<String> idList, final CloudService.ExportAsTextListener listener) {
        if(!nimbusAuthenticator.getHasLoggedUser()) {
            listener.onFailure(new Exception("User not logged in"));
            return;
        }

        // Only null is rejected; an empty list is still sent to the server.
        if(idList == null) {
            listener.onFailure(new Exception("Parameter documentIds is empty"));
            return;
        }

        // languageKey selects the recognition language; the shared callback turns the response
        // into plain text.
        Call<ResponseBody> call = nimbusExportServices.exportDocuments(ExportFormat.Text.INSTANCE.getName(), languageKey, null, idList);
        call.enqueue(getInkToTextCallback(listener));
    }

    @Override
    public void exportDocument(String format, final List<String> idList, final CloudService.DownloadDocumentListener listener) {
        if(!nimbusAuthenticator.getHasLoggedUser()) {
            // DownloadDocumentListener failures carry no reason, so login, null-list and network
            // failures look the same to the caller.
            listener.onFailure();
            return;
        }

        if(idList == null) {
            listener.onFailure();
            return;
        }
        // The second argument, named format here and languageKey in the interface, fills the slot
        // that recognizeText uses for its language key; the export type itself is fixed by
        // ExportFormat.Doc.
        Call<ResponseBody> call = nimbusExportServices.exportDocuments(ExportFormat.Doc.INSTANCE.getName(), format, null, idList);
        call.enqueue(getOnRequestDocumentListener(listener));
    }

    @Override
    public void exportToPowerPoint(String format, final List<String> idList, final CloudService.DownloadDocumentListener listener) {
        if(!nimbusAuthenticator.getHasLoggedUser()) {
            listener.onFailure();
            return;
        }

        if(idList == null) {
            listener.onFailure();
            return;
        }
        // Same flow as exportDocument, differing only in the ExportFormat.Pptx name.
        Call<ResponseBody> call = nimbusExportServices.exportDocuments(ExportFormat.Pptx.INSTANCE.getName(), format, null, idList);
        call.enqueue(getOnRequestDocumentListener(listener));
    }

    private Map<String,String> convertToQueryParamsMap(final List<String> idList) {
        Map<String, String> paramsMap = new HashMap<>();
        for (int i = 0; i < idList.size(); i++) {
            paramsMap.put("nodeId" + i, idList.get(i));
        }
        return paramsMap;
    }

    @Override
    public void searchFor(final String query, CloudService.SearchListener listener) {
        // With no logged user or a null query the method returns without calling the listener, so
        // callers get no callback at all in those cases.
        if(!nimbusAuthenticator.getHasLoggedUser()) {
            return;
        }

        if(query == null) {
            return;
        }
        Call<NimbusSearchResult> call = nimbusSearchServices.searchPlainText(query,100,1,MateConfiguration.getAppStream());
        call.enqueue(getSearchCallback(query, listener));
    }

    /**
     * Refreshes recognized text for the given notes without reporting back; any changed text is
     * written straight to the database by the callback.
     */
    public void inkToTextCache(List<LibraryNote> libraryNotes) {
        if(!nimbusAuthenticator.getHasLoggedUser()) {
            return;
        }
        ArrayList<String> idList = new ArrayList<>();
        // Library notes without a backing Note are skipped, so the request may carry fewer ids
        // than there are notes.
        for (LibraryNote libNote: libraryNotes) {
            if(libNote.getNote() != null) {
                idList.add(libNote.getNote().getNimbusId());
            }
        }
        Call<List<NimbusInkToTextCachingResult>> call = nimbusSearchServices.inkToTextCaching(idList);
        call.enqueue(getInkToTextCacheCallback(libraryNotes));
    }

    private Callback<List<NimbusInkToTextCachingResult>> getInkToTextCacheCallback(List<LibraryNote> libraryNotes) {
        return new Callback<List<NimbusInkToTextCachingResult>>() {
            @Override
            public void onResponse(Call<List<NimbusInkToTextCachingResult>> call, Response<List<NimbusInkToTextCachingResult>> response) {
                List<NimbusInkToTextCachingResult> resultList = response.body();
                if(response.isSuccessful() && resultList != null) {
                    // Iterates over a copy taken at this point, so the loop is unaffected if the
                    // passed list changes while it runs.
                    for (LibraryNote libNoteOld: new ArrayList<>(libraryNotes)) {
                        for (NimbusInkToTextCachingResult result: resultList) {
                            // Each note is compared with every result by id, so the work grows
                            // with notes times results; a note with a null id never matches.
                            if(libNoteOld.getNote() != null && libNoteOld.getNote().getNimbusId() != null && libNoteOld.getNote().getNimbusId().equals(result.getDocumentId())) {
                                String language = libNoteOld.getNote().getLanguage();
                                // Text is saved only when the result has text for the note's own
                                // language and it differs from the stored text, so unchanged notes
                                // cause no database write.
                                if (result.getText().get(language) != null && !result.getText().get(language).equals(libNoteOld.getNote().getRecognizedText())) {
                                    DatabaseManager databaseManager = DatabaseManager.getInstance(context);
                                    Note freshNote = libNoteOld.getNote();
                                    freshNote.setRecognizedText(result.getText().get(language));
                                    // freshNote is the same object the LibraryNote holds, so the
                                    // new text is visible through the passed list as well as in
                                    // the database.
                                    databaseManager.saveNoteInkToTextCache(freshNote, databaseManager.getNotesCollection().findNoteIndex(libNoteOld)-1);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<NimbusInkToTextCachingResult>> call, Throwable t) {
            }
        };
    }

    private Callback<NimbusSearchResult> getSearchCallback(final String query, final CloudService.SearchListener listener) {
        return new Callback<NimbusSearchResult>() {
            @Override
            public void onResponse(Call<NimbusSearchResult> call, Response<NimbusSearchResult> response) {
                NimbusSearchResult body = response.body();
                if(response.isSuccessful() && body != null) {
                    List<SearchResult> matches = body.getMatches();
                    listener.onSearchSuccess(query, convertResult(matches));
                }
                else listener.onFailure(new Exception("Request not successful , error code " + response.code()));
            }

            @Override
            public void onFailure(Call<NimbusSearchResult> call, Throwable t) {
                listener.onFailure(t);
            }

            // Maps document id to matched text; if two matches share an id the later one
            // overwrites, so matches (a, x) then (a, y) give {a=y}.
            private HashMap<String, String> convertResult(List<SearchResult> searchResults) {
                HashMap<String, String> output = new HashMap<>();
                for (SearchResult result: searchResults) {
                    output.put(result.getDocumentId(), result.getText());
                }
                return output;
            }
        };
    }

    private Callback<ResponseBody> getInkToTextCallback(final CloudService.ExportAsTextListener listener) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody body = response.body();
                if(response.isSuccessful() && body != null) {
                    String output = parseStringFromResponseBody(body);
                    if(output != null) {
                        listener.onExportAsTextSuccess(output, HWR_EXPORT_MIME_TYPE);
                        return;
                    }
                    // A successful response whose body could not be read is still reported as a
                    // failure.
                    listener.onFailure(new Exception("Request not successful"));
                }else{
                    listener.onFailure(new Exception("Request not successful, code=" + response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onFailure(t);
            }
        };
    }

    /**
     * Reads the whole body into memory with OkHttp's string(), which also closes it; on a read
     * error it logs and returns null, which each caller here treats as a failure.
     */
    private String parseStringFromResponseBody(ResponseBody body) {
        String result = null;
        try {
            result = body.string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private Callback<ResponseBody> getOnRequestDocumentListener(final CloudService.DownloadDocumentListener listener) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody body = response.body();
                if(response.isSuccessful() && body != null) {
                    // The unread stream is handed to the listener; reading and closing it is left
                    // to the listener, since nothing here consumes the body.
                    listener.onDocumentDownloaded(body.byteStream());
                }
                else listener.onFailure();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onFailure();
            }
        };
    }

    @Override
    public void getSyncedNoteIds(String lastLoggedUserId, final SyncNotesListener syncNoteIdsListener) {
        // Sync ids use the legacy token; if there is none, nothing is requested and the listener
        // is never called.
        String legacyAccessToken = nimbusAuthenticator.getLegacyAccessToken();
        if(legacyAccessToken != null) {
            caller.getSyncedNoteIds(legacyAccessToken, lastLoggedUserId, getOnSyncIdsReceivedListener(syncNoteIdsListener));
        }
    }

    private IsResponseListener getOnSyncIdsReceivedListener(final SyncNotesListener syncNoteIdsListener) {
        return new IsResponseListener() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                // The whole body is read into a string before any JSON parsing.
                String txt = convert(responseBody.byteStream());
                handleReceivedNodeIdsResponse(txt, syncNoteIdsListener);
            }

            @Override
            public void onFailure(String errorMessage) {
                // A request failure is reported as an empty id set, the same as a reply with no
                // ids.
                syncNoteIdsListener.onResponse(new HashSet<Long>());
            }

            // Copies the stream one byte at a time and decodes it with the platform default
            // charset; the text is assigned only after the full read, so a read error returns the
            // empty string, which the handler turns into an empty set.
            private String convert(InputStream inputStream) {
                String txt = "";
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int byteValue;
                try {
                    byteValue = bufferedInputStream.read();
                    while (byteValue != -1) {
                        byteArrayOutputStream.write((byte) byteValue);
                        byteValue = bufferedInputStream.read();
                    }
                    txt = byteArrayOutputStream.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return txt;
            }
        };
    }

    /**
     * Turns a reply shaped like {"hits":{"hits":[{"_source":{"inkSpaceDocumentId":"42"}}]}} into
     * the set {42}; a null or empty reply, or one missing the outer hits structure, yields an
     * empty set.
     */
    private void handleReceivedNodeIdsResponse(String responseAsStr, SyncNotesListener syncNoteIdsListener) {
        Set<Long> localNodeIDs = new HashSet<>();
        if(responseAsStr == null || responseAsStr.isEmpty()) {
            syncNoteIdsListener.onResponse(new HashSet<Long>());
            return;
        }
        try {
            JSONObject jo = new JSONObject(responseAsStr);
            JSONArray nodeIdsJsonArray = (JSONArray)jo.getJSONObject(JSON_RESPONSE_NOTE_ID_HITS).get(JSON_RESPONSE_NOTE_ID_HITS);
            JSONObject obj;
            for (int i = 0; i < nodeIdsJsonArray.length(); i++) {
                obj = nodeIdsJsonArray.getJSONObject(i);
                // Hits missing _source or the id are logged and skipped, so one bad entry does not
                // drop the rest.
                try {
                    localNodeIDs.add(Long.valueOf(obj.getJSONObject(JSON_RESPONSE_SOURCE).getString(JSON_RESPONSE_NOTE_ID)));
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            syncNoteIdsListener.onResponse(new HashSet<Long>());
            e.printStackTrace();
            return;
        }
        // The listener receives the ids returned by MigrationHelper.getMigratedLocalIDs, not the
        // raw server ids.
        localNodeIDs = MigrationHelper.getMigratedLocalIDs(context, localNodeIDs);
        syncNoteIdsListener.onResponse(localNodeIDs);
    }
}
