/*
 * Adds no behaviour to HWRExportLanguageListView. Its two constructors let it be built in code or
 * inflated from a layout with attributes.
 */
package com.renreria.mate.settings.view;

import android.content.Context;
import android.util.AttributeSet;

import com.renreria.mate.view.search.HWRExportLanguageListView;

/**
 * The export language list as a settings page.
 */
public class SettingsInkspaceHWRLanguageView extends HWRExportLanguageListView {

    public SettingsInkspaceHWRLanguageView(Context context) {
        super(context);
    }

    public SettingsInkspaceHWRLanguageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
