/*
 * Drives a cloud text search screen: it checks that a user is logged in and the cloud service is
 * online, sends the query to the cloud search, and shows the returned map of page ids to text in a
 * recycler adapter. A search starts from the keyboard search action or from refreshAdapter.
 * RequestRunnable sends the request, and its callback can narrow the results to page ids collected
 * from groups. displaySearchResults then fills the adapter and records the keywords and results in
 * a Bundle, which saveState writes out and restoreState replays. setSearchInGroups has to be
 * called before initialize, because initialize is the only place the group ids are collected.
 */
package com.renreria.mate.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renreria.cloud.models.Group;
import com.renreria.mate.R;
import com.renreria.mate.adapter.TextSearchResultAdapter;
import com.renreria.mate.cloud.CloudService;
import com.renreria.mate.cloud.CloudServiceProvider;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.listener.TextSearchControllerListener;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.uicommon.utils.SingleClickListener;
import com.renreria.mate.view.TextSearchActivityView;
import com.renreria.nimbus.authentication.NimbusAuthenticator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TextSearchController extends HWRRequestController implements TextView.OnEditorActionListener, TextSearchResultAdapter.OnItemClickListener {

    private static final boolean DEBUG = false;
    private static final String TAG = TextSearchController.class.getSimpleName();
    /**
     * Keys of the inner search-result Bundle (keywords, results) and of the outer saved-state
     * Bundle (view state, search-result Bundle); saveState and restoreState must use the same
     * keys.
     */
    private static final String KEY_STATE_RESULTS = "state_results";
    private static final String KEY_STATE_KEYWORDS = "state_keywords";
    private static final String KEY_STATE_VIEW_STATE = "state_view_state";
    private static final String KEY_STATE_SEARCH_RESULT_BUNDLE = "state_search_result_bundle";

    private TextSearchControllerListener textSearchControllerListener;

    private TextSearchActivityView rootView;
    private TextSearchResultAdapter resultAdapter;
    /**
     * Keywords and results last passed to displaySearchResults, or a Bundle holding nulls after
     * the adapter empties; set to null whenever verifySearchAvailable fails, and saved as-is by
     * saveState.
     */
    private Bundle searchResultState;
    /**
     * False while results are being shown, restored or requested again through refreshAdapter;
     * starts true and is reported by isSearchResultsDisplayed.
     */
    private boolean searchResultsDisplayed = true;
    private boolean isSearchInGroups = false;
    /**
     * Cloud ids of notes listed in groups; built only by addNotesToSearch, so it stays null unless
     * isSearchInGroups was true when initialize ran.
     */
    private Set<String> groupsNotesPageIds;

    private FirebaseAnalyticsUtils firebaseAnalyticsUtils;

    public TextSearchController(TextSearchActivityView rootView, TextSearchControllerListener textSearchControllerListener){
        this.textSearchControllerListener = textSearchControllerListener;
        this.rootView = rootView;
        firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(getContext());
    }

    public void initialize(final Bundle savedInstanceState) {
        // The adapter is created and attached before showSearch, because restoring state calls
        // displaySearchResults, which clears and fills resultAdapter.
        resultAdapter = new TextSearchResultAdapter(rootView.getContext(), this);
        resultAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                if (resultAdapter.getItemCount() == 0) {
                    rootView.showMessageScreen(R.string.tag_manager_no_match_title, R.string.text_search_no_match_sub_text);
                    // Reset the search result in case we no longer have matches
                    setSearchResultState(null, null);
                } else {
                    rootView.hideNoMatchView();
                }
            }
        });
        rootView.getRecyclerView().setAdapter(resultAdapter);
        rootView.delegateClickHandling(getSingleClickListener());
        rootView.delegateSearchHandling(this);
        if (isSearchInGroups) {
            addNotesToSearch();
        }
        showSearch(savedInstanceState);
    }

    private void addNotesToSearch() {
        // Rebuilt from scratch, so it reflects the groups stored in the database at the time of
        // the call.
        groupsNotesPageIds = new HashSet<>();
        DatabaseManager db = DatabaseManager.getInstance(getContext());
        // Groups without documents, and note ids with no stored note, are skipped. Cloud ids
        // are kept because search results are keyed by the notes' cloud (Nimbus) ids.
        for (Group group : db.getGroupsManager().getGroups()) {
            if (group.getDocuments() == null) {
                continue;
            }
            for (String noteId : group.getDocuments()) {
                Note note = db.findNoteById(noteId);
                if (note != null) {
                    groupsNotesPageIds.add(note.getNimbusId());
                }
            }
        }
    }

    private void showSearch(Bundle savedInstanceState) {
        boolean initialise = verifySearchAvailable();
        if (!initialise) {
            // When search is unavailable the root view may take focus ahead of its children, and
            // no search is cleared or restored.
            rootView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            rootView.setFocusableInTouchMode(true);
        } else {
            if (savedInstanceState == null) {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Removed at once, so clearSearch runs once after the first layout pass
                        // and not on every later one.
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        rootView.post(() -> rootView.clearSearch());
                    }
                });
            } else {
                restoreState(savedInstanceState);
            }
        }
    }

    private boolean verifySearchAvailable() {
        boolean available = true;
        // Login is checked before connectivity, so a logged-out user sees the no-account screen
        // even when offline; either failure also drops the saved result state.
        if (!NimbusAuthenticator.INSTANCE.getHasLoggedUser()) {
            rootView.showNoAccountScreen();
            available = false;
        } else if (!CloudServiceProvider.getCloudService(rootView.getContext()).isOnline()) {
            rootView.showMessageScreen(R.string.text_search_no_internet_main_text, R.string.text_search_no_internet_sub_text);
            available = false;
        }
        if (!available) {
            searchResultState = null;
        }
        return available;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action is handled, and it is always consumed, even when search is
        // unavailable or the query is blank; other actions return false and keep their default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String text = rootView.getSearchText();
            if (verifySearchAvailable()) {
                boolean checked = checkQuery(text);
                if (checked) {
                    callSearch(text.trim());
                }
            }
            return true;
        }
        return false;
    }

    private boolean checkQuery(String query) {
        // Null, empty or whitespace-only text, for example "   ", clears the list and shows the
        // no-match screen without sending a request.
        if (StringUtils.isBlank(query)) {
            displaySearchResults(null, null);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Created on the first search with the cloud service fetched at that moment; later searches
     * only replace the query. getRequest also hands it to the base controller, and it is null
     * before any search.
     */
    private RequestRunnable requestRunnable;

    private void callSearch(String query) {
        if (requestRunnable == null) {
            requestRunnable = new RequestRunnable(CloudServiceProvider.getCloudService(getContext()), query);
        } else {
            requestRunnable.setQuery(query);
        }
        requestRunnable.run();
        rootView.showProgress();
    }

    @Override
    public void onItemClick(int position) {
        textSearchControllerListener.onNotePreviewRequested(position);
    }

    private SingleClickListener getSingleClickListener() {
        return new SingleClickListener(v -> {
            // Views are told apart by id; a click on any other view does nothing. Clearing empties
            // both the search field and the adapter.
            int id = v.getId();
            if (id == R.id.text_search_message_action_button) {
                textSearchControllerListener.onInkSpaceLoginRequested();
            } else if (id == R.id.text_search_toolbar_close) {
                textSearchControllerListener.onCancel();
            } else if (id == R.id.text_search_toolbar_clear) {
                rootView.clearSearch();
                resultAdapter.clear();
            }
            return null;
        });
    }

    @Override
    protected void onRepeatableError() {
        rootView.showMessageScreen(R.string.hwr_error_dialog_title, R.string.hwr_error_dialog_message);
    }

    @Override
    protected Context getContext() {
        return rootView.getContext();
    }

    @Override
    protected Runnable getRequest() {
        return requestRunnable;
    }

    private class RequestRunnable implements Runnable {
        private CloudService cloudService;
        private String query;

        RequestRunnable(CloudService cloudService, String query) {
            this.cloudService = cloudService;
            this.query = query;
        }

        void setQuery(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            cloudService.requestSearchText(query, new CloudService.SearchListener() {

                @Override
                public void onSearchSuccess(String query, HashMap<String, String> results) {
                    if (rootView.getSearchView().getText().toString().isEmpty()) {
                        // This do avoid to show the result once the search field is empty and the callBack return because it was still running
                        results = new HashMap<>();
                    }
                    // Keywords come from the query the service passes back, split on runs of
                    // whitespace, so "red  apple" gives ["red", "apple"].
                    String[] keywords = query.split("\\s+");
                    if (isSearchInGroups) {
                        // Removes, in place, every result whose page id is not in
                        // groupsNotesPageIds.
                        filterResults(results);
                    }
                    displaySearchResults(keywords, results);
                    setRequestHandled();
                }

                @Override
                public void onFailure(Throwable e) {
                    // A failure is shown as an empty result, which leads to the no-match screen
                    // and a reset stored state; the query used is the one the runnable holds at
                    // that moment.
                    onSearchSuccess(RequestRunnable.this.query, new HashMap<>());
                }
            });
        }
    }

    private void displaySearchResults(String[] keywords, HashMap<String, String> results) {
        searchResultsDisplayed = false;
        rootView.hideNoMatchView();
        resultAdapter.clear();
        // Null or empty results show the no-match screen; otherwise the adapter is filled and an
        // analytics event records the result count. The state is stored in both cases.
        if (results == null || results.isEmpty()) {
            rootView.showMessageScreen(R.string.tag_manager_no_match_title, R.string.text_search_no_match_sub_text);
        } else {
            setResults(keywords, results);
            if (firebaseAnalyticsUtils != null)
                firebaseAnalyticsUtils.makeContentSearchAnalyticsEvent("TextSearch", results.size());
        }
        setSearchResultState(keywords, results);
        searchResultsDisplayed = true;
    }

    private void filterResults(HashMap<String, String> results) {
        // Iterates over a copy of the keys, because removing entries while iterating the map's own
        // key set would throw ConcurrentModificationException. Example: results {a, b} with ids
        // {a} leave {a}.
        for (String pageId : new HashSet<>(results.keySet())) {
            if (!groupsNotesPageIds.contains(pageId)) {
                results.remove(pageId);
            }
        }
    }

    private void setSearchResultState(String[] keywords, HashMap<String, String> results) {
        // A new Bundle replaces the old one each time; null keywords or results are stored as null
        // entries.
        searchResultState = new Bundle();
        searchResultState.putStringArray(KEY_STATE_KEYWORDS, keywords);
        searchResultState.putSerializable(KEY_STATE_RESULTS, results);
    }

    private void setResults(final String[] keywords, final HashMap<String, String> results) {
        resultAdapter.setSearchResults(keywords, results);
        rootView.hideProgress();
    }

    public void saveState(Bundle outState) {
        Bundle viewState = rootView.saveState();
        outState.putBundle(KEY_STATE_VIEW_STATE, viewState);
        // The search-result Bundle can be null here, and restoreState then skips displaying
        // results.
        outState.putBundle(KEY_STATE_SEARCH_RESULT_BUNDLE, searchResultState);
    }

    public void restoreState(Bundle savedInstanceState) {
        searchResultsDisplayed = false;
        // Results are replayed only while search is still available, but the view state below is
        // restored in every case.
        if (verifySearchAvailable()) {
            Bundle searchResultBundle = savedInstanceState.getBundle(KEY_STATE_SEARCH_RESULT_BUNDLE);
            if (searchResultBundle != null) {
                String[] keywords = searchResultBundle.getStringArray(KEY_STATE_KEYWORDS);
                HashMap<String, String> results = (HashMap<String, String>) searchResultBundle.getSerializable(KEY_STATE_RESULTS);
                displaySearchResults(keywords, results);
            }
        }
        Bundle viewState = savedInstanceState.getBundle(KEY_STATE_VIEW_STATE);
        rootView.restoreState(viewState);
    }

    public void refreshAdapter() {
        searchResultsDisplayed = false;
        // Runs the text currently in the field without the availability and blank checks that
        // onEditorAction does, and without trimming it.
        String query = rootView.getSearchText();
        callSearch(query);
    }

    public void setSearchInGroups(boolean searchInGroups) {
        this.isSearchInGroups = searchInGroups;
    }

    public boolean isSearchResultsDisplayed() {
        return searchResultsDisplayed;
    }
}
