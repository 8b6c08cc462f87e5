/*
 * Runs the settings screen by turning taps, switch changes and preference updates into preference
 * writes, dialogs, in-app browser links and navigation requests that it hands to
 * SettingsControllerListener. A single click listener routes each tap first by view id and then by
 * string tag. Checked-state changes arrive through onCheckedChanged. Device and account preference
 * changes come back through a listener that init subscribes for the lifecycle owner.
 * Export-language state flows from selectedExportLanguage through a confirmation step and a
 * WorkInfo observer into LiveData that drives the button color. initSyncStatus has to run before
 * checkSyncConditions so that the sync flag can be compared with its starting value.
 */
package com.renreria.mate.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.net.Uri
import android.preference.PreferenceManager
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.map
import androidx.work.WorkInfo
import com.google.firebase.perf.FirebasePerformance
import com.renreria.mate.cloud.CloudServiceProvider
import com.renreria.mate.cloud.manager.MateCloudManager
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.colors.ColorPaletteDialogManager
import com.renreria.mate.connectivity.SmartpadConnectivityState
import com.renreria.mate.connectivity.SmartpadServiceState
import com.renreria.mate.controller.EventBusProvider
import com.renreria.mate.event.UnpairDeviceRequested
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.cloud.hwr.HWRLanguage
import com.renreria.mate.language.LanguageManager
import com.renreria.mate.onboarding.eula.EulaType
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.preferences.utils.SharedPreferencesSubscriber
import com.renreria.mate.settings.utils.ConnectionRequest
import com.renreria.mate.settings.utils.FragmentSettingsType
import com.renreria.mate.settings.utils.SmartpadNameTextWatcher
import com.renreria.mate.settings.view.SettingsActivityView
import com.renreria.mate.settings.view.SettingsDiscoveryView
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.uicommon.utils.KeyboardUtils
import com.renreria.mate.uicommon.utils.SingleClickListener
import com.renreria.mate.util.Activities
import com.renreria.mate.util.ActivityHelper
import com.renreria.mate.util.ConnectivityUtil
import com.renreria.mate.util.Utils
import com.renreria.mate.view.CustomDialog
import com.renreria.nimbus.authentication.NimbusAuthenticator
import com.renreria.nimbus.authentication.listeners.AuthenticationListener
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.utils.AuthenticationError

/**
 * Implements OnCheckedChangeListener itself so the cellular switch can be detached from and
 * reattached to this instance. The context is used to build AlertDialogs and to start activities,
 * so it has to be one that can show dialogs.
 */
class SettingsController(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val rootView: SettingsActivityView,
    private val settingsControllerListener: SettingsControllerListener
): CompoundButton.OnCheckedChangeListener {

    private val nimbusAuthenticator = NimbusAuthenticator
    /**
     * Read once at construction, so getUserName keeps showing this profile even if the logged-in
     * profile changes later.
     */
    private val user  = nimbusAuthenticator.profile

    private val devicePreferences = Preferences.getDevicePreferences(context)
    private val accountPreferences = Preferences.getInkspaceAccountPreferences(context)
    /**
     * Read only by onExportLanguageClosed, for the persistLanguageSelection flag.
     */
    private val sharedPrefs: SharedPreferences
            by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

    /**
     * Set by the caller to the page on screen. The sync-switch refresh and the device-info refresh
     * both act on it, and device info is refilled only when it is a SettingsDiscoveryView.
     */
    var currentView: ViewGroup? = null
    /**
     * False until initSyncStatus copies the stored flag into it. checkSyncConditions compares
     * against it.
     */
    private var isSyncInitiallyEnabled: Boolean = false

    private val cloudSyncScheduler = CloudSyncSchedulerImpl.getInstance(context.applicationContext)

    /**
     * The sync manager that reads the cellular setting; built when the account page first needs it.
     */
    private val cloudManager by lazy { MateCloudManager.getInstance(context) }

    private val firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(context)
    private val connectionConditionsSatisfied = SmartpadConnectivityState.areSmartpadPreconditionsSatisfied
    /**
     * Emits null when no device is paired, the settings color when the preconditions hold, and the
     * live-mode color otherwise. hasPairedDevice is checked only when the preconditions LiveData
     * emits, so pairing or unpairing alone does not produce a new value.
     */
    val connectionPreconditionsColor = connectionConditionsSatisfied.map {
        when {
            !devicePreferences.hasPairedDevice() -> null
            it -> R.color.settings_button_stateful
            else -> R.color.live_mode_stateful
        }?.let {colorId -> ContextCompat.getColorStateList(context, colorId)}
    }

    private val colorPaletteDialogManager = ColorPaletteDialogManager(context, ColorPaletteDialogManager.PaletteDialogType.TYPE_SETTINGS)

    /**
     * Both when blocks run for every click, so a view whose id and tag both match would trigger
     * two actions. Tags the second block does not list are tried as links first and then as
     * fragments. For example, on a non-variant build "settings_tutorials" opens its URL directly;
     * on the variant build the link lookup returns null and handleOpenFragment shows a
     * confirmation dialog instead.
     */
    val clickListener = SingleClickListener { v ->
        when(v!!.id) {
            // Orientation index stored in device preferences: 0 portrait, 1 landscape, 2 reverse
            // portrait, 3 reverse landscape.
            R.id.btnOrientationPortrait  -> setChangedPosition(0)
            R.id.btnOrientationLandscape -> setChangedPosition(1)
            R.id.btnOrientationReversePortrait -> setChangedPosition(2)
            R.id.btnOrientationReverseLandscape -> setChangedPosition(3)
            R.id.txt_default_color_header -> colorPaletteDialogManager.showColorsMenu()
            // The Done action goes through the export-language check, which may show a dialog
            // instead of closing.
            R.id.settings_toolbar_action_done -> onExportLanguageClosed()
        }
        when(v.tag as? String) {
            "settings_toolbar_main" -> settingsControllerListener.onToolbarActionButtonPressed()
            "settings_unpair" -> {
                // Unpairing is refused while files are transferring. A null transfer state counts
                // as not transferring.
                if (SmartpadServiceState.isTransferringFiles().value == true)
                    showSyncInProgressDialog()
                else
                    showUnpairAlert()
            }
            "settings_log_out" -> onLogout()
            "settings_live_mode"-> handleLiveModeRequest()
            "settings_device_name"-> showChangeDeviceNameDialog()
            "settings_pair_new_discovery" -> settingsControllerListener.onConnectionRequest(ConnectionRequest.PAIR_DEVICE, false)

            else -> {
                val tag = v.tag as? String
                // The link handler runs first and, when it opens a link, the fragment handler is
                // skipped; tags neither handler knows are ignored.
                if (tag != null && !handleLinkClicked(tag))
                    handleOpenFragment(tag)
            }
        }
    }

    /**
     * Call when the settings screen opens, before the user can toggle sync, so that
     * checkSyncConditions has a real baseline.
     */
    fun initSyncStatus() {
        isSyncInitiallyEnabled = accountPreferences.cloudSyncEnabled
    }

    // Live data for exported language
    private val _languageLiveData : MutableLiveData<String> = MutableLiveData() // Holds the export language code selected for download.

    /**
     * Observers get the confirmed language code and then null once the request is consumed, so
     * they have to ignore null.
     */
    fun getExportLanguageLiveData(): LiveData<String> = _languageLiveData
    // Corresponds to current state of downloading language file.
    private var _exportOptionAvailable : MutableLiveData<Boolean> = MutableLiveData(
        !accountPreferences.isDownloadingExportLanguage
    )
    //Holds the color corresponding with the current state
    val exportLanguageColor: LiveData<ColorStateList?> = _exportOptionAvailable.map {
        // Inverts availability into a downloading flag: available maps to the settings color,
        // unavailable to the download color.
        getExportColor(!it)
    }
    /**
     * Set from outside by the export-language page. Cleared after a download starts, when there is
     * no network, and when the download work is cancelled, fails or succeeds.
     */
    var selectedExportLanguage : String? = null
    private fun getExportColor(isDownloading: Boolean) : ColorStateList? {
        return ContextCompat.getColorStateList(context,
            if (isDownloading) R.color.download_language_stateful
            else R.color.settings_button_stateful)
    }

    /**
     * Compares the selection with the key HWRLanguage resolves for the stored cloud language. A
     * null, blank or unchanged selection just closes the page. Otherwise, on the variant build the
     * user is asked to confirm a download. On other builds, if persistLanguageSelection is true
     * (the default when unset), the selection becomes the cloud language and the notes' default,
     * and then the page closes. Example: stored language resolves to "en" and "de" is selected, so
     * a non-variant build stores "de" and closes.
     */
    private fun onExportLanguageClosed() {
        val inkspaceAccountPreferences = Preferences.getInkspaceAccountPreferences(context)
        val cloudLanguage = inkspaceAccountPreferences.cloudHWRLanguage
        val defaultLanguageCode =
            HWRLanguage.getLanguageForKey(cloudLanguage).key
        if (!selectedExportLanguage.isNullOrBlank() && selectedExportLanguage != defaultLanguageCode) {
            if (Utils.isMontblancVariant()) {
                showChangeExportLanguageDialog() // Ask user to confirm export language
            } else {
                var setDefaultLanguageForDocument = sharedPrefs.getBoolean("persistLanguageSelection", true) // Check if the language selection should be persisted
                if (setDefaultLanguageForDocument) {
                    accountPreferences.cloudHWRLanguage = selectedExportLanguage
                    DatabaseManager.getInstance(context).updateNoteDefaultLanguage(selectedExportLanguage)
                }
                settingsControllerListener.onToolbarActionButtonPressed()
            }
        } else {
            settingsControllerListener.onToolbarActionButtonPressed()
        }
    }

    /**
     * OK publishes the selection through _languageLiveData and closes the page. Cancel keeps the
     * selection and leaves the page open.
     */
    private fun showChangeExportLanguageDialog() {
        androidx.appcompat.app.AlertDialog.Builder(context)
            .setTitle(R.string.download_language_dialog_title)
            .setMessage(R.string.download_language_dialog_msg)
            .setPositiveButton(R.string.custom_dialog_button_ok) { _, _ ->
                _languageLiveData.value = selectedExportLanguage // Notify that a change is happening here.
                settingsControllerListener.onToolbarActionButtonPressed()
            }
            .setNegativeButton(
                R.string.application_button_cancel
            ) { _, _ ->
            }
            .show()
            .applyTitleFontStyle()
    }


    /**
     * Starts a download only with a network; without one it goes to the no-internet dialog. The
     * selection is read before it is cleared below, so the download request still gets the chosen
     * code.
     */
    fun downloadNewPackage() {
        if (ConnectivityUtil.isNetworkAvailable(context)) {
            val inkspaceAccountPreferences = Preferences.getInkspaceAccountPreferences(context)
            inkspaceAccountPreferences.isDownloadingExportLanguage = true // This forces the system to enable the "Waiting for download" state
            // The observer is bound to lifecycleOwner, so state updates stop once that owner is
            // destroyed.
            LanguageManager.downloadLanguageResources(selectedExportLanguage)
                .observe(lifecycleOwner, getExportLanguageObserver()) // Track the download state of the requested language.
            _languageLiveData.value = null// Mark livedata as consumed
            selectedExportLanguage =null
        }
        else {
            // Nothing is flagged as downloading on this path, so the export option stays
            // available.
            showNoInternetConnectionDialog()
        }
    }

    private fun showNoInternetConnectionDialog() {
        _languageLiveData.value = null// Mark livedata as consumed
        selectedExportLanguage = null
        androidx.appcompat.app.AlertDialog.Builder(context)
            .setTitle(R.string.settings_no_internet_dialog_title)
            .setMessage(R.string.settings_no_internet_dialog_message)
            .setPositiveButton(R.string.custom_dialog_button_ok) { _, _ ->
                selectedExportLanguage = null
            }
            .show()
            .applyTitleFontStyle()
    }

    /**
     * A null WorkInfo is ignored. ENQUEUED, RUNNING and BLOCKED mark the download as waiting.
     * CANCELLED also clears the stored downloading flag so the option can be used again. FAILED
     * and SUCCEEDED only drop the selection. Availability is then set to the opposite of the
     * waiting state.
     */
    private fun getExportLanguageObserver() : Observer<WorkInfo> {
        return Observer<WorkInfo> {res ->
            if (res != null) {
                val waitingDownload = when(res.state) {
                    WorkInfo.State.ENQUEUED,
                    WorkInfo.State.RUNNING,
                    WorkInfo.State.BLOCKED -> true
                    WorkInfo.State.CANCELLED -> {
                        selectedExportLanguage = null // Get rid the cancelled request
                        val inkspaceAccountPreferences = Preferences.getInkspaceAccountPreferences(context)
                        inkspaceAccountPreferences.isDownloadingExportLanguage = false // Revert state to normal one so button can be clicked again
                        false
                    }
                    WorkInfo.State.FAILED,
                    WorkInfo.State.SUCCEEDED -> {
                        selectedExportLanguage = null // Clear the finished request
                        false
                    }
                }
                _exportOptionAvailable.value = !waitingDownload
            }
        }
    }

    fun setDoneVisibility(visibility: Int) {
        rootView.setDoneVisibility(visibility)
    }

    /**
     * Asks before leaving the app. OK opens the URI in the current task; Cancel does nothing.
     */
    private fun handleOpenDialog(uri : Uri, msgStrRes : Int){
        androidx.appcompat.app.AlertDialog.Builder(context)
            .setPositiveButton(R.string.custom_dialog_button_ok)
            { _, _ ->
                followLink(uri, false)
            }
            .setNegativeButton(R.string.custom_dialog_button_cancel)
            { _, _ ->
            }
            .setTitle(R.string.dialog_redirect_to_web_title)
            .setMessage(msgStrRes)
            .show()
            .applyTitleFontStyle()
    }

    /**
     * Returns whether the tag was handled, mostly passing on the Boolean from startFragment. For
     * privacy, terms and orientation, the toolbar header is set after the fragment is started.
     * Tutorials, help and the account page return true here only on the variant build, where a
     * redirect dialog is shown. On other builds those tags were already opened as links.
     */
    private fun handleOpenFragment(tag: String): Boolean {
        return when (tag) {
            "settings_about" -> settingsControllerListener.startFragment(FragmentSettingsType.ABOUT)
            "settings_about_txt_link_ga" ->  settingsControllerListener.startFragment(FragmentSettingsType.GOOGLE_ANALYTICS)
            "settings_about_txt_link_privacy" -> {
                val result = settingsControllerListener.startFragment(FragmentSettingsType.PRIVACY_POLICY)
                setSettingsPageHeader(context.getString(EulaType.PRIVACY_POLICY.titleRes))
                result
            }
            "settings_about_txt_link_terms" -> {
                val result = settingsControllerListener.startFragment(FragmentSettingsType.TERMS_OF_USE)
                setSettingsPageHeader(context.getString(EulaType.TERMS_OF_USE.titleRes))
                result
            }
            "settings_device_orientation" -> {
                val result = settingsControllerListener.startFragment(FragmentSettingsType.DEVICE_ORIENTATION)
                setSettingsPageHeader(context.getString(R.string.settings_item_device_orientation_header))
                result
            }
            "settings_discovery" -> handleDeviceSettingsRequest(forResult = false)
            "settings_templates" -> handleTemplatesRequest()
            "settings_renreria_cloud" -> handleInkspaceAccountRequest()
            "settings_other_apps" -> settingsControllerListener.startFragment(FragmentSettingsType.OTHER_APPS)
            "settings_tutorials" -> {
                if (Utils.isMontblancVariant()) {
                    val uri = Uri.parse(context.resources.getString(R.string.tutorials_url))
                    handleOpenDialog(uri, R.string.dialog_redirect_to_web_msg)
                    true
                } else {
                    false
                }
            }
            "settings_export_language" -> {
                // Show alert dialog for language download state here
                if (_exportOptionAvailable.value == true) {
                    // Opens only when availability is exactly true. A false or null value shows
                    // the not-finished dialog instead.
                    settingsControllerListener.startFragment(FragmentSettingsType.EXPORT_LANGUAGE)
                } else {
                    showExportNotAvailable()
                    true
                }
            }
            "settings_help" -> {
                if (Utils.isMontblancVariant()) {
                    val uri = Uri.parse(context.resources.getString(R.string.settings_help_url))
                    handleOpenDialog(uri, R.string.dialog_redirect_to_web_msg)
                    true
                } else {
                    false
                }
            }
            "settings_accessories" -> {
                if (Utils.isMontblancVariant()) {
                    val uri =
                        Uri.parse(context.resources.getString(R.string.settings_accessories_url))
                    handleOpenDialog(uri, R.string.dialog_redirect_to_web_msg)
                    true
                } else {
                    settingsControllerListener.startFragment(FragmentSettingsType.ACCESSORIES)
                }
            }
            "settings_my_inkspace" -> {
                if (Utils.isMontblancVariant()){
                    val uri =
                        Uri.parse(context.resources.getString(R.string.settings_manage_account))
                    handleOpenDialog(uri, R.string.dialog_redirect_to_renreria_web_msg)
                    true
                } else{
                    false
                }
            }
            else -> false
        }
    }

    private fun showExportNotAvailable() {
        androidx.appcompat.app.AlertDialog.Builder(context)
            .setTitle(R.string.settings_item_export_language)
            .setMessage(R.string.language_download_not_finished)
            .setPositiveButton(R.string.custom_dialog_button_ok) { _, _ ->

            }
            .setCancelable(true)
            .show()
            .applyTitleFontStyle()
    }

    /**
     * Always reports the tag as handled, and logs "Settings" as the analytics source.
     */
    private fun handleTemplatesRequest(): Boolean {
        context.startActivity(ActivityHelper.intentTo(Activities.TemplateManager))
        firebaseAnalyticsUtils?.makeManageTemplatesAnalyticsEvent("Settings")
        return true
    }

    /**
     * Pre-fills the current name. OK saves only a name that differs from the stored one, then
     * marks it changed and refreshes the device page. Cancel keeps the old name.
     */
    private fun showChangeDeviceNameDialog():Boolean{
        val view = LayoutInflater.from(context).inflate(R.layout.rename_device_edit_text, null)
        val renameEditText : EditText = view.findViewById(R.id.rename_device_edit)
        renameEditText.setText(devicePreferences.deviceName)
        val alertDialog = AlertDialog.Builder(context)
            .setTitle(R.string.device_name_dialog_title)
            .setMessage(R.string.device_name_dialog_message)
            .setView(view)
            .setNegativeButton(R.string.common_cancel) { _, _ ->

            }
            .setPositiveButton(R.string.custom_dialog_button_ok) { _, _ ->
                val smartpadName = renameEditText.editableText.toString()
                if(devicePreferences.deviceName != smartpadName) {
                    devicePreferences.deviceName = smartpadName
                    devicePreferences.setDeviceNameChanged(true)
                    updateSmartPadSetttingsView()
                }
            }
            .create()

        // Watch the entered name while the dialog is shown
        renameEditText.addTextChangedListener(SmartpadNameTextWatcher(devicePreferences, alertDialog, renameEditText))
        alertDialog.show()
        alertDialog.applyTitleFontStyle()
        // Opens the keyboard after the dialog is shown, so the field can take input right away.
        KeyboardUtils.showKeyboard(context, renameEditText)
        return true
    }

    /**
     * Logged-in users get the account page; anyone else is sent to login. Either way the tag
     * counts as handled.
     */
    private fun handleInkspaceAccountRequest(): Boolean {
        if (nimbusAuthenticator.hasLoggedUser) {
            settingsControllerListener.startFragment(FragmentSettingsType.INKSPACE)
        } else {
            settingsControllerListener.onInkSpaceLoginRequested()
        }
        return true
    }

    /**
     * Any precondition value other than true, including null, sends the user to the precondition
     * screen tagged "LiveMode" instead of starting live mode.
     */
    private fun handleLiveModeRequest(): Boolean {
        if (SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value != true) {
            settingsControllerListener.startConnectivityPreconditionActivity("LiveMode")
        } else {
            settingsControllerListener.onConnectionRequest(ConnectionRequest.LIVE_MODE, false)
        }
        return true
    }

    /**
     * Checked in order: with no paired device, a pairing request carries forResult; then failed or
     * unknown preconditions open the precondition screen tagged "Settings"; only then does the
     * device page open.
     */
    fun handleDeviceSettingsRequest(forResult: Boolean): Boolean {
        if(!devicePreferences.hasPairedDevice()){
            settingsControllerListener.onConnectionRequest(ConnectionRequest.PAIR_DEVICE, forResult)
        } else if (SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value != true) {
            settingsControllerListener.startConnectivityPreconditionActivity("Settings")
        } else {
            settingsControllerListener.startFragment(FragmentSettingsType.DEVICE)
        }
        return true
    }

    /**
     * Tutorials, help and the account page resolve to a URL only on non-variant builds; on the
     * variant build they fall through to handleOpenFragment.
     */
    private fun handleLinkClicked(tag: String): Boolean {
        // Returns false when the tag does not correspond to a link.
        val uri: Uri? = when (tag) {
            "settings_other_apps_button" -> Uri.parse(context.getString(R.string.settings_other_apps_bamboo_paper_url))
            "settings_about_txt_link_feedback" ->
                if (Utils.isMontblancVariant()){
                    Uri.parse(context.getString(R.string.third_party_libraries_link))}
                else{
                    Uri.parse(context.getString(R.string.user_survey_dialog_link))
                }
            "settings_about_txt_third_party_license" -> Uri.parse(context.resources.getString(R.string.settings_third_party_licenses_url))
            "settings_tutorials" -> if (!Utils.isMontblancVariant()){Uri.parse(context.resources.getString(R.string.tutorials_url))} else null
            "settings_help" -> if (!Utils.isMontblancVariant()){Uri.parse(context.resources.getString(R.string.settings_help_url))} else null
            "settings_accessories_button_view_all" -> Uri.parse(context.getString(R.string.settings_accessories_url))
            "manage_my_account" -> Uri.parse(context.resources.getString(R.string.settings_manage_account))
            "settings_my_inkspace" -> if (!Utils.isMontblancVariant()){ Uri.parse(context.resources.getString(R.string.settings_inkspace_my_inkspace_url))} else null

            else -> null
        }

        if(uri != null) {
            // Only the feedback link is opened in a new task.
            followLink(uri, tag == "settings_about_txt_link_feedback" )
            return true
        }

        return false
    }

    /**
     * For a new task, the Custom Tab is launched from the application context with
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a non-activity
     * context.
     */
    private fun followLink(uri: Uri, forceNewTask: Boolean) {
        val linkIntent = CustomTabsIntent.Builder().build()
        if (forceNewTask) {
            linkIntent.intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        linkIntent.launchUrl(if(forceNewTask) context.applicationContext else context, uri)
    }

    /**
     * Both buttons log analytics with the "InkspaceSettings" source, and only the positive button
     * goes on to log out.
     */
    private fun onLogout() {
        val descriptionTextResId = R.string.cloud_logout_dialog_description
        CustomDialog.Builder(context)
            .setPositiveButtonClickListener(View.OnClickListener {
                firebaseAnalyticsUtils?.makeLogOutAnalyticsEvent("InkspaceSettings", "Started")
                performLogout()
            })
            .setNegativeButtonClickListener(View.OnClickListener {firebaseAnalyticsUtils?.makeLogOutAnalyticsEvent("InkspaceSettings", "Canceled")})
            .setTitleText(R.string.settings_item_log_out_header)
            .setDescriptionText(descriptionTextResId)
            .setPositiveButtonText(R.string.custom_dialog_button_ok)
            .setNegativeButtonText(R.string.custom_dialog_button_cancel)
            .build()
            .show()
    }

    /**
     * On success, sync options are reset and the scheduler is told about the logout before the
     * library reloads; analytics is then logged and the settings page is closed.
     */
    private fun performLogout() {
            nimbusAuthenticator.logout(object : AuthenticationListener<Boolean>{
                override fun onSuccess(result: Boolean) {
                    accountPreferences.resetSyncOptions()
                    cloudSyncScheduler.onLogout()
                    DatabaseManager.getInstance(context).reloadLibrary()

                    firebaseAnalyticsUtils?.makeLogOutConfirmedAnalyticsEvent("InkspaceSettings")
                    settingsControllerListener.onToolbarActionButtonPressed()
                }

            override fun onError(error: AuthenticationError, authErrorResponse: AuthErrorResponse?) {
        }
        })
    }

    fun getUserName(): String {
        // Missing names become empty, so a null profile gives a single space, and a first name
        // without a last name ends in a trailing space.
        return "${user?.firstName ?: ""} ${user?.lastName ?: ""}"
    }

    /**
     * A lastSyncTime of -1 means there has been no sync and gives null. Otherwise the text is
     * relative down to seconds and switches to a date-time form for times older than one week.
     */
    fun getLastSyncTime(): CharSequence? {
        val cloudService = CloudServiceProvider.getCloudService(context)
        var relativeTimeStr: CharSequence? = null
        if (cloudService.lastSyncTime != -1L) {
            relativeTimeStr = DateUtils.getRelativeDateTimeString(context, cloudService.lastSyncTime, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)
        }
        return relativeTimeStr
    }

    /**
     * A null view is ignored. Setting the sync switch here can fire onCheckedChanged, but its
     * equality check stops the value from being written again.
     */
    fun toggleCheckButtons(v: View?) {
        if(v==null)
            return

        val sync = accountPreferences.cloudSyncEnabled

        v.findViewById<SwitchCompat>(R.id.settings_item_enable_sync_switch)?.isChecked = sync

        v.findViewById<SwitchCompat>(R.id.settings_item_sync_over_cellular_switch)?.let { cellular ->
            // Without a mobile network the switch is hidden. Otherwise it counts as on only while
            // sync is on, and is usable only then; the listener is detached so that showing it
            // off does not store it off.
            if (!cloudManager.isMobileNetworkAvailable) {
                cellular.visibility = View.GONE
            } else {
                cellular.setOnCheckedChangeListener(null)
                // Example: with sync off and cellular stored as on, the switch shows off and
                // disabled, while the stored cellular value stays on.
                cellular.isChecked = sync && accountPreferences.cloudSyncEnabledOverCellular
                cellular.setOnCheckedChangeListener(this)
                cellular.isEnabled = sync
            }
        }
    }

    /**
     * Every field comes from the cached device preferences; the device itself is not queried here.
     */
    fun fillDeviceInfoSettings(view: SettingsDiscoveryView){
        view.setDeviceName(devicePreferences.getDeviceName())
        view.setLastSynced(devicePreferences.getDeviceLastSyncTime())
        view.setBatteryLevel(devicePreferences.getDeviceLastBatteryLevel())
        view.setFirmwareVersion(devicePreferences.getDeviceFirmwareVersion())
        view.setBackgroundSyncEnabled(devicePreferences.getDeviceBackgroundSyncEnabled())
    }

    /**
     * Returns the stored index that the orientation buttons write (0 to 3).
     */
    fun getPreferredOrientation(): Int = devicePreferences.getPreferredOrientation()


    /**
     * Sets the toolbar action text, which handleOpenFragment uses as a page header.
     */
    fun setSettingsPageHeader(header: String) {
        rootView.setToolbarActionText(header)
    }

    /**
     * Writes and logs analytics only when the index changes, so tapping the current orientation
     * again records nothing.
     */
    private fun setChangedPosition(position: Int){
        if(devicePreferences.getPreferredOrientation() != position){
            devicePreferences.setPreferredOrientation(position)
            firebaseAnalyticsUtils?.makeDeviceOrientationChangeAnalyticsEvent(
                "SettingsDeviceOrientation",
                position
            )
        }
    }

    /**
     * If initSyncStatus was never called, the baseline stays false, so leaving with sync enabled
     * counts as a change.
     */
    fun checkSyncConditions(){
        //In case that the sync status changed until we leave the settings screen, reschedule the
        //sync worker if needed. Only when cloud sync has really been toggled
        if(isSyncInitiallyEnabled != accountPreferences.cloudSyncEnabled) {
            cloudSyncScheduler.onSyncEnabledChanged()
        }

    }

    /**
     * Fires for both subscribed preference stores. Sync-time and battery changes refresh the
     * device page only while paired. A change to deviceAddress that leaves no paired device closes
     * settings. The download flag feeds export availability directly.
     */
    private val sharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        when{
            //reload device info
            (key == "deviceLastSyncTime" || key == "deviceLastBatteryStatus") -> {
                if(devicePreferences.hasPairedDevice()) {
                    updateSmartPadSetttingsView()
                }
            }
            //Smartpad has been unpaired, go back
            (key == "deviceAddress") -> {
                if (!devicePreferences.hasPairedDevice()) {
                    settingsControllerListener.onToolbarActionButtonPressed()
                }
            }
            (key == "isDownloadingExportLanguage") -> {
                _exportOptionAvailable.value = !accountPreferences.isDownloadingExportLanguage
            }
        }
    }

    /**
     * Property initializers and init blocks run in source order, so the listener above is already
     * set when it is subscribed. Moving this block above it would subscribe null.
     */
    init {
        SharedPreferencesSubscriber(
            sharedPreferenceChangeListener,
            devicePreferences,
            lifecycleOwner.lifecycle
        )
        SharedPreferencesSubscriber(
            sharedPreferenceChangeListener,
            accountPreferences,
            lifecycleOwner.lifecycle
        )
    }

    /**
     * Handles every switch that has this controller as its listener, identified by view id.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when(buttonView.id){
            R.id.settings_item_enable_sync_switch -> {
                // Skips writes that match the stored value, which keeps the programmatic refresh
                // in toggleCheckButtons from logging twice.
                if (accountPreferences.cloudSyncEnabled != isChecked){
                    accountPreferences.cloudSyncEnabled = isChecked

                    firebaseAnalyticsUtils?.makeSyncSettingsToggleAnalyticsEvent("InkspaceSettings", "Basic", isChecked)
                    // Re-evaluates the cellular switch, which follows the sync state.
                    toggleCheckButtons(currentView)
                }
            }
            R.id.settings_item_sync_over_cellular_switch -> {
                // Stored off while the device has no mobile network, whatever the user chose;
                // analytics records the choice.
                val cellularAllowed = isChecked && cloudManager.isMobileNetworkAvailable
                accountPreferences.cloudSyncEnabledOverCellular = cellularAllowed
                firebaseAnalyticsUtils?.makeSyncSettingsToggleAnalyticsEvent("InkspaceSettings", "Cellular", isChecked)
                // If the value is forced off, reverting the switch fires this callback once more
                // with false, which stores false again.
                buttonView.isChecked = cellularAllowed
            }
            R.id.settings_background_sync_switch -> {
                devicePreferences.setDeviceBackgroundSyncEnabled(isChecked)
                firebaseAnalyticsUtils?.makeSyncSettingsToggleAnalyticsEvent("DeviceSettings", "Background", isChecked)
            }
            // The app preference, Firebase Analytics collection and Firebase Performance
            // collection all follow the same switch state.
            R.id.settings_google_analytics_switch -> {
                val appPreferences = Preferences.getAppPreferences(context)
                appPreferences.setGoogleAnalyticsEnabled(isChecked)
                firebaseAnalyticsUtils?.setAnalyticsEnabled(isChecked)
                FirebasePerformance.getInstance().isPerformanceCollectionEnabled = isChecked
            }
        }
    }

    /**
     * Opens the account page directly after login, without checking login state again.
     */
    fun onCloudLoginSuccess() {
        settingsControllerListener.startFragment(FragmentSettingsType.INKSPACE)
    }

    /**
     * Has no effect unless the current page is the device discovery view.
     */
    private fun updateSmartPadSetttingsView(){
        if(currentView is SettingsDiscoveryView){
            fillDeviceInfoSettings(currentView as SettingsDiscoveryView)
        }
    }

    /**
     * Only the positive button unpairs; Cancel or dismissing the dialog leaves the pairing as it
     * is.
     */
    private fun showUnpairAlert() {
        androidx.appcompat.app.AlertDialog.Builder(context).setTitle(R.string.settings_item_unpair).setMessage(R.string.unpair_alert_message)
                .setPositiveButton(R.string.unpair_alert_positive_button) { _, _ ->
                    unpairSmartpad()
                }
                .setNegativeButton(R.string.application_button_cancel) { _, _ ->

                }
                .setCancelable(true)
                .show()
                .applyTitleFontStyle()
    }

    /**
     * Not cancelable, so only OK dismisses it; unpairing is not retried.
     */
    private fun showSyncInProgressDialog() {
        AlertDialog.Builder(context).setTitle(R.string.sync_in_progress_alert_title)
            .setMessage(R.string.sync_in_progress_alert_description)
            .setPositiveButton(R.string.custom_dialog_button_ok) { _, _ ->

            }
            .setCancelable(false)
            .show()
            .applyTitleFontStyle()
    }

    private fun unpairSmartpad(){
        // The running session forgets the pad and stops first.
        EventBusProvider.getSparkCommunicationEventBus().post(UnpairDeviceRequested())
        // After the session has been told, the stored pairing and the application id are cleared,
        // and the low-battery state is reset to false.
        devicePreferences.forgetPairedDevice()
        Preferences.getAppPreferences(context).clearApplicationId()
        SmartpadServiceState.isDeviceBatteryLow().value = LiveDataEvent(false)

        // Passing true makes the follow-up pairing request a for-result request when no device
        // remains paired.
        handleDeviceSettingsRequest(true)
    }

    fun hasTextRecognitionRights(): Boolean {
        return true // Enabled for everyone
    }
}
