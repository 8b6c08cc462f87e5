/*
 * Drives the settings screens: it turns clicks and switch toggles from the views into listener
 * callbacks, preference writes, analytics events and event bus posts, and fills each screen with
 * stored values when that screen becomes current. Every setCurrentView overload records the shown
 * screen in currentView, and the bus handlers for sync status and device transfer or battery
 * events check that field to decide whether a screen needs refreshing. Live mode and firmware
 * update share one path: a click records firmwareUpdateRequest and asks for Bluetooth, and the
 * Bluetooth status handler later posts the matching start request. Firmware progress events then
 * drive the one ProgressDialog held in a field, which later events replace or dismiss. The
 * @Subscribe methods run only while this object is registered on an EventBus.
 */
package com.renreria.mate.controller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import androidx.appcompat.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renreria.cloud.RenreriaCloudClient;
import com.renreria.cloud.authentication.UserAuthenticationListener;
import com.renreria.cloud.authentication.UserManager;
import com.renreria.cloud.authentication.RenreriaUser;
import com.renreria.mate.R;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.cloud.CloudService;
import com.renreria.mate.cloud.CloudServiceProvider;
import com.renreria.mate.cloud.manager.MateCloudManager;
import com.renreria.mate.event.FirmwareUpdateProgressEvent;
import com.renreria.mate.event.FirmwareUpdateStatusEvent;
import com.renreria.mate.event.SparkBatteryInfoRetrievedEvent;
import com.renreria.mate.event.SparkNoteTransferCompletedEvent;
import com.renreria.mate.event.SparkSetup;
import com.renreria.mate.event.UnpairDeviceRequested;
import com.renreria.mate.event.cloud.CloudLoginSuccessfulEvent;
import com.renreria.mate.event.cloud.CloudLogoutEvent;
import com.renreria.mate.event.cloud.SyncStatusEvent;
import com.renreria.mate.event.livemode.LiveModeErrorEvent;
import com.renreria.mate.event.livemode.LiveModeStatusEvent;
import com.renreria.mate.listener.SettingsControllerListener;
import com.renreria.mate.permissions.PermissionGrantedListener;
import com.renreria.mate.persistence.AppPreferences;
import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.InkSpaceAccountPreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.SettingsActivityView;
import com.renreria.mate.view.settings.DeviceOrientationView;
import com.renreria.mate.view.settings.SettingsAboutView;
import com.renreria.mate.view.settings.SettingsDiscoveryView;
import com.renreria.mate.view.settings.SettingsInkspaceHWRLanguageView;
import com.renreria.mate.view.settings.SettingsInkspaceView;
import com.renreria.mate.view.settings.SettingsMainView;
import com.renreria.smartpad.enums.FwUpdateState;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings controller for the Settings screens, such as:
 * Main menu with links to other screens
 * Renreria cloud settings
 * Device specific settings
 */
public class SettingsController implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Taken from the root view in the constructor and used for preferences, strings and every
     * dialog built here.
     */
    private Context context;
    private SettingsControllerListener settingsControllerListener;
    private SettingsActivityView rootView;
    /**
     * The screen last passed to a setCurrentView overload, and null until one is called. The sync
     * status and device event handlers check its type, so an event for a screen that is not shown
     * changes nothing.
     */
    private ViewGroup currentView;

    private InkSpaceAccountPreferences accountPreferences;
    private DevicePreferences devicePreferences;
    private MateCloudManager cloudManager;
    /**
     * Written by the firmware update and live mode clicks and read once Bluetooth reports enabled,
     * where it selects which start request is posted. It keeps its value until the next such
     * click.
     */
    private boolean firmwareUpdateRequest;
    private final UserManager userManager;
    private FirebaseAnalyticsUtils firebaseAnalyticsUtils;

    /**
     * Shared by the firmware update handlers: showFirmwareUpdateDialog and
     * showProgressFirmwareUpdateDialog assign a new dialog here, and the finish, error, missing
     * file and not charging paths dismiss it if it is showing.
     */
    private ProgressDialog firmwareUpdateProgressDialog;

    /**
     * Delay in milliseconds before the login fragment is removed after the sign-up button is
     * pressed.
     */
    public static final int POP_FRAGMENT_DELAY = 400;

    /**
     * Sets the listener and the activity view, gets a context and the shared preferences of the app
     *
     * @param view the root view of the activity
     * @param settingsControllerListener the listener acting as parent Fragment, etc.
     */
    public SettingsController(SettingsActivityView view, SettingsControllerListener settingsControllerListener) {
        this.settingsControllerListener = settingsControllerListener;
        rootView = view;
        context = view.getContext();
        // These preference objects and singletons are fetched once and kept for the controller's
        // lifetime; the orientation methods fetch DevicePreferences again through Preferences.
        devicePreferences = Preferences.getDevicePreferences(context);
        accountPreferences = Preferences.getInkspaceAccountPreferences(context);
        cloudManager = MateCloudManager.getInstance(context);
        userManager = RenreriaCloudClient.getInstance(context).getUserManager();
        firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(context);
    }

    /**
     * All buttons that are either part of a view or one of the settings category items are calling this Listener
     * <p>
     * A switch box is handled in onCheckedChanged
     *
     * @param v - the view that called this listener
     */
    @Override
    public void onClick(View v) {
        // Each click is matched twice, first by view id for the orientation and login buttons,
        // then by tag for the settings items, so a view whose id and tag both match runs both
        // actions.
        switch (v.getId()) {
            case R.id.btn_orientation_portrait:
                // Positions 0 to 3 stand for portrait, landscape, reverse portrait and reverse
                // landscape; setChangedPosition writes and reports a position only when it differs
                // from the stored one.
                setChangedPosition(0);
                break;
            case R.id.btn_orientation_landscape:
                setChangedPosition(1);
                break;
            case R.id.btn_orientation_reverse_portrait:
                setChangedPosition(2);
                break;
            case R.id.btn_orientation_reverse_landscape:
                setChangedPosition(3);
                break;
            case R.id.login_screen_button:
                settingsControllerListener.onSignUpToZushi();
                // The login fragment is removed after POP_FRAGMENT_DELAY, 400 ms, whereas the
                // cancel button below removes it at once.
                popFragmentWithDelay("fragment_Login");
                break;
            case R.id.login_screen_cancel:
                settingsControllerListener.onRemoveFragment("fragment_Login");
                break;
            default:
                break;
        }

        // The tag is cast to String; a view without a tag skips the whole second switch.
        String tag = (String) v.getTag();
        if (tag != null) {
            switch (tag) {
                case "manage_my_account":
                    settingsControllerListener.onManageAccount();
                    break;
                case "settings_my_inkspace":
                    settingsControllerListener.onStartInkSpaceHomepage();
                    break;
                case "settings_renreria_cloud":
                    // The cloud account screen opens only when a user is active, otherwise a login
                    // is requested; setCurrentView(SettingsInkspaceView) reads the active user and
                    // depends on this check.
                    if (userManager.hasActiveUser()) {
                        settingsControllerListener.startFragmentSettingsInkspace();
                    } else {
                        settingsControllerListener.onInkSpaceLoginRequested();
                    }
                    break;
                case "settings_discovery":
                    // With a paired device the device settings open; without one the user goes
                    // straight to pairing a new device.
                    if (devicePreferences.hasPairedDevice()) {
                        settingsControllerListener.startFragmentSettingsDiscovery();
                    } else {
                        settingsControllerListener.startActivityPairNewDevice();
                    }
                    break;
                case "settings_pair_new_discovery":
                    // startPermissionRequest opens the pairing screen immediately.
                    startPermissionRequest(pairNewDevice);
                    break;
                case "settings_about":
                    settingsControllerListener.startFragmentAbout();
                    break;
                case "settings_toolbar_main":
                    settingsControllerListener.onToolbarActionButtonPressed();
                    break;
                case "settings_device_orientation":
                    settingsControllerListener.startFragmentDeviceOrientation();
                    break;
                case "settings_accessories":
                    settingsControllerListener.startFragmentAccessories();
                    break;
                case "settings_accessories_button_view_all":
                    settingsControllerListener.onAccessoriesButtonClicked();
                    break;
                case "settings_other_apps":
                    settingsControllerListener.startFragmentOtherApps();
                    break;
                case "settings_other_apps_button":
                    settingsControllerListener.onOtherAppsButtonClicked();
                    break;
                case "settings_firmware_update":
                    // Firmware update falls into the live mode case below, where the flag is
                    // recomputed from the tag.
                    firmwareUpdateRequest = true;
                    // falls through: both need Bluetooth enabled first
                case "settings_live_mode":
                    // The flag ends true for the firmware update tag and false for live mode. No
                    // action starts here; the Bluetooth status handler starts it once Bluetooth
                    // reports enabled.
                    firmwareUpdateRequest = "settings_firmware_update".equals(tag);
                    EventBusProvider.getBluetoothEventBus().post(SparkSetup.BluetoothActionEvent.REQUEST_ENABLE);
                    break;
                case "settings_tutorials":
                    settingsControllerListener.startTutorialsScreen();
                    break;
                case "settings_help":
                    settingsControllerListener.startHelpScreen();
                    break;
                case "settings_log_out":
                    settingsControllerListener.onLogout();
                    break;
                case "settings_export_language":
                    // export languages can only be chosen while online
                    if (CloudServiceProvider.getCloudService(context).isOnline()) {
                        settingsControllerListener.onStartExportLanguage();
                    } else {
                        CustomDialog.showAlertDialog(context,
                                R.string.settings_no_internet_dialog_title,
                                R.string.settings_no_internet_dialog_message);
                    }
                    break;
                case "settings_debug_unpair":
                    // PERFORM UNPAIRING
                    EventBusProvider.getSparkCommunicationEventBus().post(new UnpairDeviceRequested());
                    settingsControllerListener.onFinishActivity();
                    break;
                case "settings_about_txt_terms_of_use":
                    settingsControllerListener.onTermsOfUseClicked();
                    break;
                case "settings_about_txt_privacy_policy":
                    settingsControllerListener.onGoogleAnalyticsClicked();
                    break;
                case "settings_about_txt_feedback":
                    settingsControllerListener.onGiveUsFeedbackClicked();
                    break;
                case "settings_about_txt_third_party_license":
                    settingsControllerListener.onThirdPartyLicensesClicked();
                    break;
                default:
                    // No default actions
                    break;
            }
        }
    }

    /**
     * Log out user and remove active session.
     */
    public void performLogout() {
        // Sync options are reset, the cloud manager is told, and the analytics event is sent only
        // inside onUserLogout, so none of this local state changes unless the user manager calls
        // that method.
        userManager.logout(new UserAuthenticationListener() {
            @Override
            public void onUserLogout() {
                accountPreferences.resetSyncOptions();
                cloudManager.onLogout();
                firebaseAnalyticsUtils.makeLogOutConfirmedAnalyticsEvent("InkspaceSettings");
            }
        });
    }

    /**
     * Starts pairing a new device; the given listener is not used.
     *
     * @param action
     */
    private void startPermissionRequest(PermissionGrantedListener action) {
        settingsControllerListener.startActivityPairNewDevice();
    }

    /**
     * Opens the pairing screen when onGranted is called; it is the listener passed to
     * startPermissionRequest by the pairing click.
     */
    private PermissionGrantedListener pairNewDevice = new PermissionGrantedListener() {
        @Override
        public void onGranted() {
            settingsControllerListener.startActivityPairNewDevice();
        }
    };

    private void startLiveMode() {
        // Called only from the Bluetooth status handler, after Bluetooth is enabled and
        // firmwareUpdateRequest is false.
        EventBusProvider.getSparkCommunicationEventBus().post(LiveModeStatusEvent.REQUEST_START);
    }

    private void startFirmwareUpdate() {
        // Called only from the Bluetooth status handler when firmwareUpdateRequest is true;
        // replies arrive as FirmwareUpdateStatusEvent and FirmwareUpdateProgressEvent.
        EventBusProvider.getSparkCommunicationEventBus().post(FirmwareUpdateStatusEvent.REQUEST_START);
    }

    private void popFragmentWithDelay(final String tag) {
        // new Handler() binds to the calling thread's looper; it is called from onClick, which
        // Android runs on the main thread, so the fragment is removed on the main thread 400 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                settingsControllerListener.onRemoveFragment(tag);
            }
        }, POP_FRAGMENT_DELAY);
    }

    private void setCurrentViewInt(ViewGroup currentView) {
        // The only place currentView changes; every setCurrentView overload goes through here
        // before filling its screen.
        this.currentView = currentView;
    }

    /**
     * Shows the main settings menu and sets its header
     *
     * @param myRootView - the root view that is a main menu that gives you access to the settings screens
     */
    public void setCurrentView(SettingsMainView myRootView) {
        setCurrentViewInt(myRootView);
        // The main menu needs no data, only its header text.
        setSettingsPageHeader(context.getResources().getString(R.string.settings_header_settings));
    }

    /**
     * The user has now got a local Renreria Cloud session
     */
    public void setCurrentView(SettingsInkspaceView inkspaceView) {
        // Builds "First Last" from the active user; getActiveUser must not return null here, and
        // the cloud settings click opens this screen only when hasActiveUser is true.
        String currentUserName = userManager.getActiveUser().getUserFirstName() + " " + userManager.getActiveUser().getUserLastName();

        setCurrentViewInt(inkspaceView);
        setSettingsPageHeader(context.getString(R.string.settings_item_user_settings));

        // Get the cloud service for sync status, types and errors.
        CloudService cloudService = CloudServiceProvider.getCloudService(context);

        // Get active user to determine available rights
        RenreriaUser user = userManager.getActiveUser();

        inkspaceView.setUsername(currentUserName);

        // will update the view with the last successful sync date
        long lastModified = cloudService.getLastSyncTime();
        CharSequence lastSyncTime = null;
        // -1 from getLastSyncTime means no sync time is known, and null is passed on to the view.
        // Otherwise the text is relative with a one second resolution, and syncs older than one
        // week are shown as a date instead of a span.
        if (lastModified != -1) {
            lastSyncTime = DateUtils.getRelativeDateTimeString(context, lastModified, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
        }
        inkspaceView.setLastSynced(lastSyncTime);

        InkSpaceAccountPreferences inkSpacePrefs = Preferences.getInkspaceAccountPreferences(context);

        // Hide export languages if user has no rights to use export
        if (!user.hasRight(RenreriaUser.Right.INK_TO_PLAIN_TEXT)) {
            // Without the INK_TO_PLAIN_TEXT right the export language row is hidden; nothing in
            // this method shows it again.
            inkspaceView.findViewById(R.id.settings_item_export_language).setVisibility(View.GONE);
        }

        // Inkspace Account
        String inkspaceAccountSubscription = "unknown -> SettingsController 255";
        inkspaceView.setInkspacePlan(inkspaceAccountSubscription);

        // Content usage and quota are read but not shown
        inkSpacePrefs.getContentUsage();
        inkSpacePrefs.getContentQuotaInGb();
        // Switches are set from stored preferences before this controller is attached as the check
        // listener on the next lines.
        toggleCheckButtons(inkspaceView);

        // all check buttons will call OnCheckChanged on our controller listener
        inkspaceView.setOnCheckChangeListener(this);
    }

    /**
     * Mirrors the stored sync preferences into the two switches. The cellular switch is checked
     * only when both sync and cellular sync are stored as on, and since that value implies
     * syncEnabled, the switch is enabled and clickable exactly when sync is on. Example: sync off
     * and cellular on gives an unchecked, disabled cellular switch.
     */
    private void toggleCheckButtons(View view) {
        boolean syncEnabled = accountPreferences.getCloudSyncEnabled(); // read sync preference
        boolean cellularSyncEnabled = syncEnabled && accountPreferences.getCloudSyncEnabledOverCellular();
        boolean hasTelephone = cloudManager.isMobileNetworkAvailable();

        SwitchCompat enableSyncSwitch = (SwitchCompat) view.findViewById(R.id.settings_item_enable_sync_switch);
        SwitchCompat syncOverCellularSwitch = (SwitchCompat) view.findViewById(R.id.settings_item_sync_over_cellular_switch);

        // Called with currentView from onCheckedChanged, so either switch may be missing from the
        // view; a missing switch is skipped.
        if (enableSyncSwitch != null) {
            enableSyncSwitch.setChecked(syncEnabled);
        }

        if (syncOverCellularSwitch != null) {
            // Without a mobile network the whole cellular row is hidden instead of showing a
            // disabled switch.
            if (!hasTelephone) {
                view.findViewById(R.id.settings_item_sync_over_cellular).setVisibility(View.GONE);
            } else {
                // The listener is detached while the state is set so this programmatic change does
                // not reach onCheckedChanged, which would write the preference and log an
                // analytics event; it is attached again afterwards.
                syncOverCellularSwitch.setOnCheckedChangeListener(null);
                syncOverCellularSwitch.setChecked(cellularSyncEnabled);
                syncOverCellularSwitch.setOnCheckedChangeListener(this);
                syncOverCellularSwitch.setEnabled(syncEnabled || cellularSyncEnabled);
                syncOverCellularSwitch.setClickable(syncEnabled || cellularSyncEnabled);
            }
        }
    }

    public void setCurrentView(SettingsAboutView aboutView) {
        setCurrentViewInt(aboutView);
        setSettingsPageHeader(context.getString(R.string.settings_header_about));
    }

    public void setCurrentView(SettingsDiscoveryView discoveryView) {
        setCurrentViewInt(discoveryView);
        // Filled entirely from stored device preferences; updateSmartPadSetttingsView calls this
        // again after transfers and battery reads so the values stay current.
        discoveryView.setDeviceName(devicePreferences.getDeviceName());
        discoveryView.setLastSynced(devicePreferences.getDeviceLastSyncTime());
        discoveryView.setBatteryLevel(devicePreferences.getDeviceLastBatteryLevel());
        discoveryView.setFirmwareVersion(devicePreferences.getDeviceFirmwareVersion());
        discoveryView.setBackgroundSyncEnabled(devicePreferences.getDeviceBackgroundSyncEnabled());
        setSettingsPageHeader(context.getString(R.string.settings_header_device_settings));
    }

    /**
     * Set the HWR languages views and set the header Title
     */
    public void setCurrentView(SettingsInkspaceHWRLanguageView exportLanguageView) {
        setCurrentViewInt(exportLanguageView);
        setSettingsPageHeader(context.getString(R.string.settings_item_export_language_header));
    }

    public void setCurrentView(DeviceOrientationView deviceOrientationView) {
        setCurrentViewInt(deviceOrientationView);
        // The stored orientation, 0 to 3, lets the view mark the button that is currently
        // selected.
        int orientationPreferences = Preferences.getDevicePreferences(context).getPreferredOrientation();
        deviceOrientationView.setOrientationPosition(orientationPreferences);
        setSettingsPageHeader(context.getString(R.string.settings_item_device_orientation_header));
    }

    /**
     * Sets the header text of the toolbar
     *
     * @param settingsPageHeader the header of the current settings page
     */
    public void setSettingsPageHeader(String settingsPageHeader) {
        rootView.setToolbarActionText(settingsPageHeader);
    }

    /**
     * Sets the current position to the selected position on the Orientation screen.
     * A changed position is saved in Preferences and reported to analytics.
     *
     * @param selectedPosition The current position of the the device
     */
    public void setChangedPosition(int selectedPosition) {
        // Selecting the stored position again writes nothing and sends no analytics event.
        int currentPosition = Preferences.getDevicePreferences(context).getPreferredOrientation();
        if (currentPosition != selectedPosition) {
            Preferences.getDevicePreferences(context).setPreferredOrientation(selectedPosition);
            firebaseAnalyticsUtils.makeDeviceOrientationChangeAnalyticsEvent("SettingsDeviceOrientation", selectedPosition);
        }
    }

    /**
     * All check buttons used in the Settings screens are linked to this Listener.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String type;

        // Switches are told apart by id; a switch with any other id changes nothing.
        switch (buttonView.getId()) {
            case R.id.settings_google_analytics_switch:
                // Google Analytics switch
                AppPreferences appPreferences = Preferences.getAppPreferences(context);
                appPreferences.setGoogleAnalyticsEnabled(isChecked);
                firebaseAnalyticsUtils.setAnalyticsEnabled(isChecked);
                break;
            case R.id.settings_background_sync_switch:
                // Stores the background sync choice in device preferences, then logs the toggle
                // under DeviceSettings.
                devicePreferences.setDeviceBackgroundSyncEnabled(isChecked);
                firebaseAnalyticsUtils.makeSyncSettingsToggleAnalyticsEvent("DeviceSettings", "Background", isChecked);
                break;
            case R.id.settings_item_enable_sync_switch:
                // set and save the preference Enable Sync
                accountPreferences.setCloudSyncEnabled(isChecked);
                // Google Analytics
                type = "Basic";
                // "InkspaceSettings" also used above when logout event occurs
                firebaseAnalyticsUtils.makeSyncSettingsToggleAnalyticsEvent("InkspaceSettings", type, isChecked);
                // Re-reads preferences to update the cellular switch, without clearing the stored
                // cellular choice. Example: with sync and cellular both on, turning sync off
                // stores false for sync, unchecks and disables the cellular switch with the
                // listener detached, and the stored cellular true comes back once sync is turned
                // on again.
                toggleCheckButtons(currentView);
                break;
            case R.id.settings_item_sync_over_cellular_switch:
                // True is stored only when a mobile network is available. Example: checking the
                // switch with no mobile network stores false and logs true, and setChecked below
                // turns the switch back off, which calls this method again with false.
                boolean cellularAllowed = isChecked && cloudManager.isMobileNetworkAvailable();
                accountPreferences.setCloudSyncEnabledOverCellular(cellularAllowed);
                // Google Analytics
                type = "Cellular";
                firebaseAnalyticsUtils.makeSyncSettingsToggleAnalyticsEvent("InkspaceSettings", type, isChecked);
                // Update visual appearance we are either switched on or off
                buttonView.setChecked(cellularAllowed);
                break;
            default:
                // No default actions
                break;
        }
    }

    @Subscribe
    public void onEvent(CloudLoginSuccessfulEvent event) {
        // Runs on the posting thread since no thread mode is given; an unsuccessful login event is
        // ignored.
        if (event.success){
            settingsControllerListener.onInkSpaceLoginSuccessful();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CloudLogoutEvent event) {
        // Any logout event closes the settings activity, on the main thread.
        settingsControllerListener.onFinishActivity();
    }

    /**
     * Respond to changes of the sync enabled state.
     *
     * Updates the Inkspace settings view when the stored sync enabled state differs from the one shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncStatusEvent event) {
        // Acts only while the cloud account screen is shown, and only when the stored sync state
        // differs from the one the view shows.
        if (currentView instanceof SettingsInkspaceView) {
            SettingsInkspaceView inkspaceView = (SettingsInkspaceView) currentView;

            MateCloudManager cloudService = MateCloudManager.getInstance(context);
            boolean currentOpenState = accountPreferences.getCloudSyncEnabled();
            boolean changedSyncEnabledState = (currentOpenState != inkspaceView.getSyncEnabled());

            //update the states
            if (changedSyncEnabledState) {
                setCloudSyncControlsState(inkspaceView, cloudService, currentOpenState);
            }
        }
    }

    /**
     * Applies the sync enabled state to the view; when sync is disabled, the sync over mobile control is updated too.
     */
    private void setCloudSyncControlsState(SettingsInkspaceView inkspaceView, MateCloudManager cloudService, boolean isCloudSyncEnabled) {
        // Enabling updates only the sync control; disabling also sets the mobile sync control to
        // disabled, passing the stored cellular sync setting along.
        inkspaceView.setSyncEnabled(isCloudSyncEnabled);
        if (!isCloudSyncEnabled) {
            inkspaceView.setSyncOverMobileEnabled(isCloudSyncEnabled, cloudService.isSyncEnabledOverCellular());
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceSyncCompletedMainThread(SparkNoteTransferCompletedEvent event) {
        // A finished note transfer refreshes the device screen, such as its last sync time.
        updateSmartPadSetttingsView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceSyncCompletedMainThread(SparkBatteryInfoRetrievedEvent event) {
        // Retrieved battery info refreshes the device screen with the stored battery level.
        updateSmartPadSetttingsView();
    }

    /**
     * This updated the Spark Settings Fragment content and is used for events as such as
     * SparkNoteTransferCompletedEvent and SparkBatteryInfoRetrievedEvent
     */
    private void updateSmartPadSetttingsView() {
        // Ignored unless the device screen is shown; the refresh re-runs setCurrentView, which
        // also sets the header again.
        if (currentView instanceof SettingsDiscoveryView) {
            SettingsDiscoveryView discoveryView = (SettingsDiscoveryView)currentView;
            setCurrentView(discoveryView);
        }
    }

    @Subscribe
    public void onRequestFirmwareUpdateEvent(FirmwareUpdateStatusEvent event) {
        // Runs on the posting thread; only the sync in progress failure and the pending state are
        // handled, and any other status does nothing.
        switch (event) {
            case REQUEST_FAILED_SYNC_IN_PROGRESS:
                // false selects the firmware wording of the sync in progress dialog.
                Dialog dialog = buildSyncInProgressDialog(false);
                dialog.show();

                break;
            case REQUEST_PENDING:
                // The waiting dialog is kept in the field so the START event can dismiss it when
                // the progress dialog replaces it.
                showFirmwareUpdateDialog();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdateProgressEvent(FirmwareUpdateProgressEvent event) {
        // Maps progress statuses to dialogs on the main thread; statuses not listed here do
        // nothing.
        switch (event.getStatus()) {
            case FILE_NOT_FOUND:
                showUpdateFileNotFoundDialog();
                break;
            case DEVICE_NOT_CHARGING:
                showDeviceNotChargingDialog();
                break;
            case START:
                showProgressFirmwareUpdateDialog();
                break;
            case ON_PROGRESS:
                updateProgressFirmwareUpdateDialog(event.getState(), event.getProgress());
                break;
            case FINISHED:
                updateFirmwareFinishSuccessfully();
                break;
            case ERROR:
                updateFirmwareFailed();
                break;
        }
    }

    private void updateFirmwareFailed() {
        // The progress dialog, if showing, is closed before the failure alert appears so the two
        // do not overlap.
        if (firmwareUpdateProgressDialog != null && firmwareUpdateProgressDialog.isShowing()) {
            firmwareUpdateProgressDialog.dismiss();
        }

        new CustomDialog.Builder(context)
                .setTitleText(R.string.update_firmware_failed)
                .setDescriptionText(R.string.update_firmware_finish_with_error)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .setCancelable(true)
                .build()
                .show();
    }

    private void updateFirmwareFinishSuccessfully() {
        // The progress dialog, if showing, is closed before the success alert appears.
        if (firmwareUpdateProgressDialog != null && firmwareUpdateProgressDialog.isShowing()) {
            firmwareUpdateProgressDialog.dismiss();
        }

        new CustomDialog.Builder(context)
                .setTitleText(R.string.update_completed)
                .setDescriptionText(R.string.update_firmware_finish_successfully)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .setPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rootView.findViewWithTag("settings_firmware_update");
                        // When OK is pressed, the firmware version text is refreshed from the
                        // version stored in device preferences.
                        TextView txtFirmwareVersion = (TextView) rootView.findViewById(R.id.txt_firmware_version);
                        txtFirmwareVersion.setText(devicePreferences.getDeviceFirmwareVersion());
                    }
                })
                .setCancelable(true)
                .build()
                .show();
    }

    private void updateProgressFirmwareUpdateDialog(FwUpdateState state, int progress) {
        // Only the uploading state updates the dialog; other states leave its message and bar
        // unchanged. Progress is on the 0 to 100 scale set in showProgressFirmwareUpdateDialog, so
        // 42 fills 42 percent of the bar.
        if (state == FwUpdateState.UPLOADING_FIRMWARE) {
            if (firmwareUpdateProgressDialog != null && firmwareUpdateProgressDialog.isShowing()) {
                String message = context.getString(R.string.uploading_firmware);
                firmwareUpdateProgressDialog.setMessage(message);
                firmwareUpdateProgressDialog.setProgress(progress);
            }
        }
    }

    private void showProgressFirmwareUpdateDialog() {
        // A showing dialog, such as the waiting dialog from REQUEST_PENDING, is dismissed before
        // the progress dialog takes its place in the field.
        if (firmwareUpdateProgressDialog != null && firmwareUpdateProgressDialog.isShowing()) {
            firmwareUpdateProgressDialog.dismiss();
        }

        firmwareUpdateProgressDialog = new ProgressDialog(context);
        firmwareUpdateProgressDialog.setMessage(context.getString(R.string.update_starting));
        firmwareUpdateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        firmwareUpdateProgressDialog.setMax(100);
        firmwareUpdateProgressDialog.setProgress(0);
        // Not cancelable, so it stays until a finish, error, missing file or not charging event,
        // or a new START event, dismisses it.
        firmwareUpdateProgressDialog.setCancelable(false);
        firmwareUpdateProgressDialog.show();
    }

    private void showUpdateFileNotFoundDialog() {
        // The progress dialog, if showing, is closed before the missing file alert appears.
        if (firmwareUpdateProgressDialog != null && firmwareUpdateProgressDialog.isShowing()) {
            firmwareUpdateProgressDialog.dismiss();
        }

        new CustomDialog.Builder(context)
                .setTitleText(R.string.update_firmware_failed)
                .setDescriptionText(R.string.update_firmware_failed_file_not_found)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .setCancelable(true)
                .build()
                .show();
    }

    private void showDeviceNotChargingDialog() {
        // The progress dialog, if showing, is closed before the not charging alert appears.
        if (firmwareUpdateProgressDialog != null && firmwareUpdateProgressDialog.isShowing()) {
            firmwareUpdateProgressDialog.dismiss();
        }

        new CustomDialog.Builder(context)
                .setTitleText(R.string.update_firmware_failed)
                .setDescriptionText(R.string.update_device_not_charging)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .setCancelable(true)
                .build()
                .show();
    }

    private void showFirmwareUpdateDialog() {
        firmwareUpdateProgressDialog = new ProgressDialog(context);
        firmwareUpdateProgressDialog.setMessage(context.getString(R.string.press_button_to_start_update));
        // Indeterminate and not cancelable; it waits for the START event, which dismisses it and
        // shows the progress bar instead.
        firmwareUpdateProgressDialog.setIndeterminate(true);
        firmwareUpdateProgressDialog.setCancelable(false);
        firmwareUpdateProgressDialog.show();
    }

    @Subscribe
    public void onStartFragmentLiveModeErrorEvent(LiveModeErrorEvent event) {
        // Runs on the posting thread; only SYNC_IN_PROGRESS is handled, with the live mode
        // wording.
        switch (event) {
            case SYNC_IN_PROGRESS:
                Dialog dialog = buildSyncInProgressDialog(true);
                dialog.show();
                break;
        }
    }

    @Subscribe
    public void onEvent(SparkSetup.BluetoothStatusEvent event) {
        // Both success cases start the same action, chosen by the flag set at click time; any
        // other Bluetooth status starts nothing.
        switch (event) {
            case ENABLE_REQUEST_SUCCEEDED:
                if (!firmwareUpdateRequest) {
                    startLiveMode();
                } else {
                    startFirmwareUpdate();
                }
                break;
            case ALREADY_ENABLED:
                if (!firmwareUpdateRequest) {
                    startLiveMode();
                } else {
                    startFirmwareUpdate();
                }
                break;
        }
    }

    private Dialog buildSyncInProgressDialog(boolean isLiveMode) {
        // Live mode and firmware update share the title and button and differ only in the
        // description; the dialog is returned unshown and each caller calls show.
        int descriptionRes = isLiveMode ? R.string.live_mode_alert_sync_description : R.string.firmware_alert_sync_description;
        return new CustomDialog.Builder(context)
                .setTitleText(R.string.live_mode_alert_sync_title)
                .setDescriptionText(descriptionRes)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .setCancelable(true)
                .build();
    }
}
