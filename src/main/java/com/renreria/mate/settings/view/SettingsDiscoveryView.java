/*
 * The device section of the settings screen. It has rows for orientation, pairing, firmware, live
 * mode and debug actions, plus fields for name, last sync, battery and firmware version and a
 * background-sync switch. onFinishInflate caches the child views. delegateClickHandling gives each
 * clickable row a string tag and the one shared listener, so the handler tells rows apart by tag.
 * Whether the live-mode and firmware-update rows are visible is decided from stored device
 * preferences at the moment click handling is delegated. The setters push values into the cached
 * views and must run after inflation.
 */
package com.renreria.mate.settings.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import androidx.appcompat.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.view.BaseLinearLayoutView;

public class SettingsDiscoveryView extends BaseLinearLayoutView {

    private TextView txtDeviceOrientation;
    private TextView txtPairNewDiscovery;
    private TextView txtLiveMode;

    private TextView txtFirmwareUpdate;

    private TextView txtDeviceName;
    private TextView txtLastSynced;
    private TextView txtBatteryLevel;
    private TextView txtFirmwareVersion;

    /**
     * These debug rows are tagged and wired like the regular rows.
     */
    private TextView migrateStorage;

    private TextView txtUnpair;

    private SwitchCompat switchBackgroundSync;

    public SettingsDiscoveryView(Context context) {
        super(context);
    }

    public SettingsDiscoveryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsDiscoveryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SettingsDiscoveryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The live-mode row is shown, and its header wired, only when the stored preferences report
     * support. Otherwise the whole row container is hidden. The header text view and the row
     * container are separate views found by different ids.
     */
    public void enableColumbiaFeatures(OnClickListener clickHandler) {
        DevicePreferences devicePreferences = Preferences.getDevicePreferences(getContext());
        if(devicePreferences.supportLiveMode()){
            txtLiveMode.setTag("settings_live_mode");
            txtLiveMode.setOnClickListener(clickHandler);
            findViewById(R.id.settings_item_live_mode).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.settings_item_live_mode).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        txtDeviceOrientation = (TextView) findViewById(R.id.txt_device_orientation_header);
        txtPairNewDiscovery = (TextView) findViewById(R.id.txt_pair_new_device_header);
        txtLiveMode = (TextView) findViewById(R.id.txt_live_mode_header);

        txtDeviceName = (TextView) findViewById(R.id.txt_discovery_name);
        txtLastSynced = (TextView) findViewById(R.id.txt_last_synced);
        txtBatteryLevel = (TextView) findViewById(R.id.txt_battery_level);
        txtFirmwareVersion = (TextView) findViewById(R.id.txt_firmware_version);
        switchBackgroundSync = (SwitchCompat) findViewById(R.id.settings_background_sync_switch);

        txtUnpair = (TextView) findViewById(R.id.txt_debug_unpair_device);
        migrateStorage = (TextView) findViewById(R.id.txt_debug_migrate_data);

        txtFirmwareUpdate = (TextView) findViewById(R.id.txt_update_firmware_header);
    }

    @Override
    public void delegateClickHandling(OnClickListener clickHandler) {
        // Every row shares one listener, and the tag set just before each binding is what the
        // handler distinguishes. Tags must stay in step with the handler's cases.
        txtDeviceName.setTag("settings_device_name");
        txtDeviceName.setOnClickListener(clickHandler);
        txtDeviceOrientation.setTag("settings_device_orientation");
        txtDeviceOrientation.setOnClickListener(clickHandler);

        txtPairNewDiscovery.setTag("settings_pair_new_discovery");
        txtPairNewDiscovery.setOnClickListener(clickHandler);

        txtUnpair.setTag("settings_unpair");
        txtUnpair.setOnClickListener(clickHandler);

        migrateStorage.setTag("settings_debug_migrate");
        migrateStorage.setOnClickListener(clickHandler);

        // Visibility is decided first. The header is tagged and wired whether or not its row ends
        // up shown.
        displayFirmwareUpdateButton(clickHandler);
        txtFirmwareUpdate.setTag("settings_firmware_update");
        txtFirmwareUpdate.setOnClickListener(clickHandler);

        enableColumbiaFeatures(clickHandler);
    }

    private void displayFirmwareUpdateButton(OnClickListener clickHandler){
        DevicePreferences prefs = Preferences.getDevicePreferences(getContext());
        View btnFirmwareUpdate = findViewById(R.id.settings_item_update_firmware);

        String mcuVersion = prefs.getDeviceFirmwareVersion();
        // An absent or empty stored firmware version hides the row and returns early.
        if(mcuVersion==null || mcuVersion.isEmpty()){
            btnFirmwareUpdate.setVisibility(View.GONE);
            return;
        }
        boolean showFirmwareUpdate = false;

        if(showFirmwareUpdate){
            btnFirmwareUpdate.setVisibility(View.VISIBLE);
        } else {
            btnFirmwareUpdate.setVisibility(View.GONE);
        }
    }

    /**
     * This replaces any earlier listener. Because setChecked notifies the listener when the state
     * changes, calls to setBackgroundSyncEnabled after this point will fire it too.
     */
    public void setBackgroundSyncCheckListener(CompoundButton.OnCheckedChangeListener listener) {
        switchBackgroundSync.setOnCheckedChangeListener(listener);
    }

    public void setDeviceName(String deviceName) {
        txtDeviceName.setText(deviceName);
    }

    /**
     * A timestamp of zero or below clears the text, so 0 acts as "no sync recorded". Otherwise the
     * time is shown relative to now with second resolution, followed by the clock time. Spans
     * longer than a week switch to an absolute date.
     */
    public void setLastSynced(long timestamp) {
        if (timestamp > 0) {
            CharSequence date = DateUtils.getRelativeDateTimeString(getContext(), timestamp, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
            txtLastSynced.setText(date);
        } else {
            txtLastSynced.setText(null);
        }
    }

    public void setBatteryLevel(int batteryLevel) {
        // Zero or negative levels clear the field. Positive values get a percent sign, so 57
        // becomes "57%". No upper bound is applied.
        if (batteryLevel > 0) {
            txtBatteryLevel.setText(batteryLevel + "%");
        } else {
            txtBatteryLevel.setText(null);
        }
    }

    public void setFirmwareVersion(String firmwareVersion) {
        txtFirmwareVersion.setText(firmwareVersion);
    }

    /**
     * If the state changes, setChecked invokes the listener registered through
     * setBackgroundSyncCheckListener.
     */
    public void setBackgroundSyncEnabled(boolean enabled) {
        switchBackgroundSync.setChecked(enabled);
    }

}
