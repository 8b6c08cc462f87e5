/*
 * Builds the main settings list and routes its row clicks to one caller-supplied listener.
 * onFinishInflate looks up seven rows once and keeps them in fields; delegateClickHandling then
 * tags those rows, plus two rows it looks up each time, and gives all nine the same listener.
 * Calling delegateClickHandling again replaces each row's tag and listener rather than adding a
 * second one.
 */
package com.renreria.mate.settings.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.view.BaseLinearLayoutView;

/**
 * Main settings list. Every row gets a string tag and the same click listener, so the handler
 * dispatches on the tag.
 */
public class SettingsMainView extends BaseLinearLayoutView {

    /**
     * Filled only in onFinishInflate; the templates and export language rows have no field and are
     * found by id on each delegateClickHandling call.
     */
    private TextView txtDiscovery;
    private TextView txtRenreriaCloud;
    private TextView txtAbout;
    private TextView txtAccessories;
    private TextView txtOtherApps;
    private TextView txtTutorials;
    private TextView txtHelp;


    public SettingsMainView(Context context) {
        super(context);
    }

    public SettingsMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsMainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // All of these ids must be in the inflated layout. The fields stay null until here, so
        // delegateClickHandling must run after inflation.
        txtDiscovery = findViewById(R.id.txt_settings_item_discovery);
        txtRenreriaCloud = findViewById(R.id.txt_settings_item_renreria_cloud);

        txtAbout = findViewById(R.id.txt_settings_item_about);
        txtAccessories = findViewById(R.id.txt_settings_item_accessories);
        txtOtherApps = findViewById(R.id.txt_settings_item_other_apps);
        txtTutorials = findViewById(R.id.txt_settings_item_tutorials);
        txtHelp = findViewById(R.id.txt_settings_item_help);
    }

    @TargetApi(21)
    public SettingsMainView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void delegateClickHandling(View.OnClickListener clickHandler) {
        txtDiscovery.setTag("settings_discovery");
        txtDiscovery.setOnClickListener(clickHandler);

        txtRenreriaCloud.setTag("settings_renreria_cloud");
        txtRenreriaCloud.setOnClickListener(clickHandler);

        txtAbout.setTag("settings_about");
        txtAbout.setOnClickListener(clickHandler);

        txtAccessories.setTag("settings_accessories");
        txtAccessories.setOnClickListener(clickHandler);

        txtOtherApps.setTag("settings_other_apps");
        txtOtherApps.setOnClickListener(clickHandler);

        // Same tag as the tutorials row in SettingsInkspaceView.
        txtTutorials.setTag("settings_tutorials");
        txtTutorials.setOnClickListener(clickHandler);

        // A missing templates or export language id throws a NullPointerException here, just as a
        // missing cached row would.
        findViewById(R.id.txt_settings_item_templates).setTag("settings_templates");
        findViewById(R.id.txt_settings_item_templates).setOnClickListener(clickHandler);
        // Same tag as the export language row in SettingsInkspaceView, so a handler given both
        // sections treats the two rows as one action.
        findViewById(R.id.txt_settings_export_language).setTag("settings_export_language");
        findViewById(R.id.txt_settings_export_language).setOnClickListener(clickHandler);
        txtHelp.setTag("settings_help");
        txtHelp.setOnClickListener(clickHandler);
    }
}
