/*
 * Holds the text search screen's child views and switches between its states: progress, the
 * results list, and a message area that replaces the list. It has only the attribute constructor
 * and finds its children in onFinishInflate, so it must be inflated from a layout, and every other
 * method assumes that has run. Clicks and the search action are forwarded to listeners supplied by
 * the owner. The typed query can be saved to and restored from a Bundle.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.R;

/**
 * The text search screen: the search field with its close and clear buttons, the progress, the
 * found notes, and a message in their place (no match, offline, no account with a sign-in button).
 */
public class TextSearchActivityView extends LinearLayout {
    private static final String KEY_SEARCH_TEXT = "search_text";

    private EditText searchField;
    private RecyclerView recyclerView;
    private View progress;
    private View messageContainer;
    private TextView messageMain;
    private TextView messageSub;
    private View messageActionButton;

    public TextSearchActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        searchField = findViewById(R.id.text_search_field);
        recyclerView = findViewById(R.id.text_search_recycler_view);
        // The list gets a vertical layout here, so callers only need to set an adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        progress = findViewById(R.id.text_search_progress);
        messageContainer = findViewById(R.id.text_search_message_container);
        messageMain = findViewById(R.id.text_search_message_main);
        messageSub = findViewById(R.id.text_search_message_sub);
        messageActionButton = findViewById(R.id.text_search_message_action_button);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public EditText getSearchView() {
        return searchField;
    }

    public String getSearchText() {
        return searchField.getText().toString();
    }

    /**
     * One listener serves the close, clear and message action buttons, so it has to tell them
     * apart by view.
     */
    public void delegateClickHandling(View.OnClickListener listener) {
        findViewById(R.id.text_search_toolbar_close).setOnClickListener(listener);
        findViewById(R.id.text_search_toolbar_clear).setOnClickListener(listener);
        messageActionButton.setOnClickListener(listener);
    }

    public void delegateSearchHandling(TextView.OnEditorActionListener listener) {
        searchField.setOnEditorActionListener(listener);
    }

    public void clearSearch() {
        searchField.setText("");
        // Focus returns to the field so a new query can be typed at once.
        searchField.requestFocus();
    }

    public void showProgress() {
        progress.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(GONE);
    }

    public void showMessageScreen(@StringRes int mainText, @StringRes int subText) {
        showMessage(mainText, subText, false);
    }

    public void showNoAccountScreen() {
        showMessage(R.string.text_search_no_account_main_text, R.string.text_search_no_account_sub_text, true);
    }

    /**
     * Message and results never show together: progress and the list are hidden first. The action
     * button appears only on the no-account screen.
     */
    private void showMessage(@StringRes int mainText, @StringRes int subText, boolean withAction) {
        hideProgress();
        recyclerView.setVisibility(GONE);
        messageMain.setText(mainText);
        messageSub.setText(subText);
        messageActionButton.setVisibility(withAction ? VISIBLE : GONE);
        messageContainer.setVisibility(VISIBLE);
    }

    /**
     * Leaves the progress indicator as it is.
     */
    public void hideNoMatchView() {
        messageContainer.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putString(KEY_SEARCH_TEXT, getSearchText());
        return state;
    }

    public void restoreState(Bundle state) {
        // A null bundle leaves the field unchanged.
        if (state != null) searchField.setText(state.getString(KEY_SEARCH_TEXT));
    }
}
