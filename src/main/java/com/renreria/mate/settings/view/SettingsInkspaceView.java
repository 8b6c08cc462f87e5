/*
 * Builds the settings panel for the account and sync section. After inflation it caches five text
 * rows and routes their clicks to one shared listener, with each row marked by a string tag. Three
 * switches are routed to one checked-change listener. Setters push sync state, username,
 * last-synced time, plan and storage into subtitle views, and getters read the switch states back.
 * onFinishInflate must run before delegateClickHandling, because that method uses the cached rows.
 */
package com.renreria.mate.settings.view;

import android.annotation.TargetApi;
import android.content.Context;
import androidx.annotation.IdRes;
import androidx.appcompat.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.view.BaseLinearLayoutView;

public class SettingsInkspaceView extends BaseLinearLayoutView {

    /**
     * These stay null until onFinishInflate assigns them, so delegateClickHandling called any
     * earlier throws NullPointerException.
     */
    private TextView txtExportLanguage;
    private TextView txtMyInkspace;
    private TextView txtTutorials;
    private TextView txtLogOut;
    private TextView txtManageMyInkspace;

    public SettingsInkspaceView(Context context) {
        super(context);
    }

    public SettingsInkspaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsInkspaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public SettingsInkspaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        txtExportLanguage = findViewById(R.id.txt_export_language);
        txtMyInkspace = findViewById(R.id.txt_my_inkspace_header);
        txtManageMyInkspace = findViewById(R.id.txt_my_account_header);
        txtTutorials = findViewById(R.id.txt_settings_item_tutorials);
        txtLogOut = findViewById(R.id.txt_log_out_header);
    }

    @Override
    public void delegateClickHandling(View.OnClickListener clickHandler) {
        // All rows share one listener, so the tag set on each row is what lets the handler tell
        // which row was tapped, by calling getTag() on the View it receives.
        txtExportLanguage.setTag("settings_export_language");
        txtMyInkspace.setTag("settings_my_inkspace");
        txtExportLanguage.setOnClickListener(clickHandler);
        txtMyInkspace.setOnClickListener(clickHandler);
        txtManageMyInkspace.setOnClickListener(clickHandler);
        txtManageMyInkspace.setTag("manage_my_account");
        txtTutorials.setTag("settings_tutorials");
        txtTutorials.setOnClickListener(clickHandler);
        txtLogOut.setTag("settings_log_out");
        txtLogOut.setOnClickListener(clickHandler);
    }

    /**
     * Switches are looked up on every call instead of being cached. One listener receives all
     * three switches and can tell them apart by the CompoundButton passed to it. If any id is
     * absent from the layout, findViewById returns null and this method throws.
     */
    public void setOnCheckChangeListener(CompoundButton.OnCheckedChangeListener clickHandler) {
        SwitchCompat switchEnableSync = findViewById(R.id.settings_item_enable_sync_switch);
        switchEnableSync.setOnCheckedChangeListener(clickHandler);

        SwitchCompat switchSyncOverCellular = findViewById(R.id.settings_item_sync_over_cellular_switch);
        switchSyncOverCellular.setOnCheckedChangeListener(clickHandler);

        SwitchCompat switchEnablePremiumDebug = findViewById(R.id.settings_item_switch_enable_premium_debug);
        switchEnablePremiumDebug.setOnCheckedChangeListener(clickHandler);
    }

    /**
     * A missing id is silently ignored. An id that resolves to a view which is not a SwitchCompat
     * fails the generic cast with ClassCastException.
     */
    public void setCheckedState(@IdRes int settingsItemId, boolean isChecked) {
        SwitchCompat settingsItemSwitch = findViewById(settingsItemId);
        if (settingsItemSwitch != null) {
            settingsItemSwitch.setChecked(isChecked);
        }
    }

    public void setSyncEnabled(boolean syncEnabled) {
        setCheckedState(R.id.settings_item_enable_sync_switch, syncEnabled);
    }
    /**
     * Sync over mobile
     */
    public void setSyncOverMobileEnabled(boolean mobileDataAvailable, boolean syncOverMobileEnabled) {
        // The switch is disabled when mobile data is unavailable, but its checked state is still
        // applied. For example, (false, true) leaves the switch greyed out but checked, so the
        // stored preference stays visible without being toggleable.
        findViewById(R.id.settings_item_sync_over_cellular_switch).setEnabled(mobileDataAvailable);
        setCheckedState(R.id.settings_item_sync_over_cellular_switch, syncOverMobileEnabled);
    }

    /**
     * A missing switch reads as false, so the sync getters report "off" instead of failing.
     */
    private boolean getCheckedState(@IdRes int settingsItemId) {
        SwitchCompat settingsItemSwitch = findViewById(settingsItemId);
        return (settingsItemSwitch != null) && settingsItemSwitch.isChecked();
    }

    public void setUsername(String username) {
        // Unlike setCheckedState, the subtitle setters do no null check, so a layout without this
        // id throws here.
        TextView usernameTxt = findViewById(R.id.txt_inkspace_username_subtitle);
        usernameTxt.setText(username);
    }

    public void setLastSynced(CharSequence lastSynced) {
        TextView lastSyncedText = findViewById(R.id.txt_inkspace_last_synced_subtitle);
        lastSyncedText.setText(lastSynced);
    }

    public boolean getSyncEnabled() {
        return getCheckedState(R.id.settings_item_enable_sync_switch);
    }

    public boolean getSyncOverMobileEnabled() {
        return getCheckedState(R.id.settings_item_sync_over_cellular_switch);
    }

    public void setInkspacePlan(String inkspacePlan) {
        TextView txtInkspacePlan = findViewById(R.id.txt_inkspace_plan_subtitle);
        txtInkspacePlan.setText(inkspacePlan);
    }

    // sets the used storage text
    public void setUsedStorage(String storage) {
        TextView usedStorage = findViewById(R.id.txt_used_storage_subtitle);
        usedStorage.setText(storage);
    }

}
