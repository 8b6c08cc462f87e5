/*
 * Expects a layout holding a list with id hwr_language_list and a progress view with id
 * hwr_language_progress. Each method looks its view up again by id.
 */
package com.renreria.mate.view.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renreria.mate.R;

/**
 * A list of text-recognition languages with a progress indicator shown until the list is set.
 */
public class HWRExportLanguageListView extends LinearLayout {

    public HWRExportLanguageListView(Context context) {
        super(context);
    }

    public HWRExportLanguageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hideProgressIndicator() {
        // Setting the adapter does not hide the indicator; callers hide it with this call.
        findViewById(R.id.hwr_language_progress).setVisibility(View.GONE);
    }

    /**
     * The list must already be inflated into this view, since the lookup otherwise returns null.
     */
    public void setLanguageAdapter(ListAdapter adapter) {
        ((ListView) findViewById(R.id.hwr_language_list)).setAdapter(adapter);
    }

    public void setListOnItemClickListener(AdapterView.OnItemClickListener listener) {
        ((ListView) findViewById(R.id.hwr_language_list)).setOnItemClickListener(listener);
    }
}
