/*
 * Shows the notes library and routes every action started from it: creating notes and groups,
 * settings, live mode, search, the tag manager, export and preview. onCreate wires the login
 * controller, the cloud sync session-expiry observer and the delayed-event LiveData, and picks at
 * most one startup library dialog. onResume then handles the migration login, the survey and the
 * manual sync request. Controller callbacks either start other activities or publish events on
 * LibraryBus. Some results from those activities come back through onActivityResult and are
 * re-posted as LiveData events, so LibraryBus only receives them once this activity is active
 * again.
 */
package com.renreria.mate

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer

import com.google.firebase.inappmessaging.FirebaseInAppMessaging
import com.google.firebase.inappmessaging.model.InAppMessage
import com.renreria.mate.cloud.sync.CloudSyncScheduler
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.connectivity.SmartpadConnectivityState
import com.renreria.mate.connectivity.SmartpadServiceState
import com.renreria.mate.controller.LoginController
import com.renreria.mate.dialog.InAppMessageDialogFragment
import com.renreria.mate.dialog.LibraryDialogFragment
import com.renreria.mate.dialog.MigrationDialogFragment
import com.renreria.mate.enums.DialogType
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.event.rxbus.DelayedEvent
import com.renreria.mate.event.rxbus.DisplayManualSyncDialogEvent
import com.renreria.mate.event.rxbus.LibraryBus
import com.renreria.mate.event.rxbus.OpenGroupEvent
import com.renreria.mate.event.rxbus.ShowAddGroupDialogEvent
import com.renreria.mate.event.rxbus.TagSelectedEvent
import com.renreria.mate.fragment.library.LibraryContainerFragment
import com.renreria.mate.listener.LibraryControllerListener
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.recognition.ExportAsTextActivity
import com.renreria.mate.uicommon.utils.toBitmap
import com.renreria.mate.util.Activities
import com.renreria.mate.util.ActivityHelper
import com.renreria.mate.util.ExportUtils
import com.renreria.mate.util.Utils
import com.renreria.mate.view.CustomDialog
import com.renreria.nimbus.authentication.NimbusAuthenticator
import com.renreria.nimbus.authentication.listeners.AuthenticationListener
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.utils.AuthenticationError
import com.renreria.nimbus.core.utils.SingleLiveEvent

/**
 * Hosts the notes library and handles the navigation started from it.
 */
class LibraryActivity : BaseActivity(), LibraryControllerListener, LibraryDialogFragment.LibraryDialogDismissListener, MigrationDialogFragment.OnStartNewLoginListener {

    /**
     * Assigned in onCreate before its sessionExpired LiveData is observed; also told about
     * logouts.
     */
    private lateinit var cloudSyncScheduler : CloudSyncScheduler
    /**
     * Created first in onCreate, because the session-expiry observer and onActivityResult both
     * call into it.
     */
    private lateinit var loginController : LoginController

    /**
     * True while a LibraryDialogFragment requested by onLibraryDialogRequest is up. It is cleared
     * in onLibraryDialogDismissed, or at once when the request turns into a precondition screen
     * instead.
     */
    private var libraryDialogDisplayed = false
    /**
     * Computed once in onCreate; onResume shows the survey and clears it, so each activity
     * instance shows it at most once.
     */
    private var showUserSurveyDialogFlag = false
    /**
     * Holds the result of shouldShowLibraryDialog() from onCreate; onResume publishes the manual
     * sync request only when it is false.
     */
    private var shouldShowLibraryDialog = false
    /**
     * Read from the launching intent's REQUEST_SHOW_MIGRATION_LOGIN_EXTRA; a missing intent or
     * extra means false.
     */
    private var shouldShowMigrationLogin = false
    private var hasPendingMigration = false

    /**
     * Lazy, so the preferences are only fetched on first use, after the activity has a context.
     */
    private val defaultPreferences : SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this)}
    /**
     * Carries events derived from activity results. It is observed with this activity as lifecycle
     * owner, so onDelayedEvent runs only while the activity is active.
     */
    private val activityResultEvents = SingleLiveEvent<DelayedEvent>()
    override val notificationOverlayFlags : Int get() = 3

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_library_new)

        loginController = LoginController(this, supportFragmentManager)

        // The scheduler is obtained from the application context, not the activity.
        cloudSyncScheduler = CloudSyncSchedulerImpl.getInstance(applicationContext)
        cloudSyncScheduler.sessionExpired.observe(this) { onSessionExpiredChanged(it) }

        firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(this)

        // The survey is never offered on the Montblanc variant, whatever the preference says.
        showUserSurveyDialogFlag = Preferences.getAppPreferences(this).shouldDisplayAppSurvey() &&
                !Utils.isMontblancVariant()
        shouldShowMigrationLogin = intent?.getBooleanExtra(REQUEST_SHOW_MIGRATION_LOGIN_EXTRA, false) ?: false
        // Must run after shouldShowMigrationLogin is set, since the dialog choice returns false
        // whenever a migration login is requested.
        shouldShowLibraryDialog = shouldShowLibraryDialog()

        setOrientation()
        // A non-null state bundle means the fragment manager restores the container itself, so
        // showTabs skips adding a second one.
        showTabs(savedInstanceState != null)
        activityResultEvents.observe(this) { onDelayedEvent(it) }

        if (Utils.isMontblancVariant()) {
            getCurrentCloudMessagingToken()
        }
    }

    /**
     * Installs a custom Firebase In-App Messaging display component. Each message it receives is
     * shown as an InAppMessageDialogFragment, unless its campaign id equals the one stored under
     * "innAppMessageCampaignId". After a message is shown, its campaign id is saved, so the same
     * campaign delivered twice shows a dialog only once.
     */
    private fun getCurrentCloudMessagingToken() {
        val firebaseInAppMessagingContentManager = FirebaseInAppMessagingDisplayImpl()
        firebaseInAppMessagingContentManager.messageLiveData.observe(this, Observer<InAppMessage> { message ->
            val storedCampaignId =
                    sharedPreferences.getString("innAppMessageCampaignId", "")
            if (!storedCampaignId.equals(message.campaignMetadata?.campaignId)) {
                InAppMessageDialogFragment.newInstance(message.title?.text, message.body?.text).show(supportFragmentManager, InAppMessageDialogFragment::class.java.name)
                sharedPreferences.edit().putString("innAppMessageCampaignId", message.campaignMetadata?.campaignId)
                        .apply()
            }
        })
        // Registered after the observer, so messages handed to the component already have a
        // listener.
        FirebaseInAppMessaging.getInstance().setMessageDisplayComponent(firebaseInAppMessagingContentManager)
    }

    /**
     * Does nothing unless the app preferences ask for the initial login. Any migration dialog
     * already present under the same tag is dismissed first, so only one is ever shown. The dialog
     * is not cancelable, which keeps the user from backing out of it.
     */
    private fun showNimbusMigrationDialog() {
        if (Preferences.getAppPreferences(this).showInitialLogin()) {
            val fm = supportFragmentManager
            val loginDialog = fm.findFragmentByTag(DIALOG_TAG_MIGRATION_LOGIN) as? DialogFragment
            loginDialog?.dismiss()
            MigrationDialogFragment().apply {
                isCancelable = false
                show(fm, DIALOG_TAG_MIGRATION_LOGIN)
            }
        }
    }

    override fun onStartNewLogin() {
        logoutCurrentUser()
    }

    /**
     * Logs out through NimbusAuthenticator. On success it resets the sync scheduler and, when a
     * legacy email is known, starts a new login with that email. Errors are ignored.
     */
    private fun logoutCurrentUser() {
        NimbusAuthenticator.logout(object : AuthenticationListener<Boolean> {
            override fun onSuccess(result : Boolean) {
                cloudSyncScheduler.onLogout()
                nimbusAuthenticator.legacyEmail?.let {
                    nimbusAuthenticator.login(this@LibraryActivity, email = it, loginFromWebApp = true)
                }
            }

            override fun onError(error : AuthenticationError, loginErrorResponse : AuthErrorResponse?) {
            }
        })
    }


    /**
     * getContentIfNotHandled lets each expiry event trigger the dialog at most once, even when the
     * LiveData re-delivers it, for example after a configuration change.
     */
    private fun onSessionExpiredChanged(sessionExpired : LiveDataEvent<Boolean>) {
        if (sessionExpired.getContentIfNotHandled() == true) {
            showSessionExpiredDialog()
        }
    }

    /**
     * The login action reuses the legacy email without offering registration; when no legacy email
     * exists it does nothing. Choosing offline use simply closes the dialog.
     */
    private fun showSessionExpiredDialog() {
        loginController.showSessionExpiredDialog(
                onLoginAction = {
                    nimbusAuthenticator.legacyEmail?.let {
                        NimbusAuthenticator.login(
                                activity = this,
                                loginFromWebApp = true,
                                email = it,
                                displayRegister = false)
                    }
                },
                onUseOfflineAction = {})
    }

    // Activity results are posted through LiveData, so they are published once the activity is active again.
    private fun onDelayedEvent(event : DelayedEvent) {
        LibraryBus.publish(event)
    }

    /**
     * Runs on every resume, so the migration dialog is shown again each time the user returns
     * while a migration login is requested and no user is logged in.
     */
    override fun onResume() {
        super.onResume()
        val inkspacePreferences = Preferences.getInkspaceAccountPreferences(this)
        if (shouldShowMigrationLogin) {
            // An idle migration is marked as started
            if (inkspacePreferences.getNimbusMigrationProgressType() == 0) {
                inkspacePreferences.setNimbusMigrationProgressType(1)
            }

            if (!nimbusAuthenticator.hasLoggedUser) {
                showNimbusMigrationDialog()
            }
        }

        if (showUserSurveyDialogFlag) {
            showUserSurveyDialog()
            showUserSurveyDialogFlag = false
        }
        // Because shouldShowLibraryDialog never changes after onCreate, this request is published
        // on every resume when no startup dialog was chosen.
        if (!shouldShowLibraryDialog) {
            LibraryBus.publish(DisplayManualSyncDialogEvent())
            shouldShowLibraryDialog = false
        }
    }

    /**
     * Picks the library dialog to show, marks it as displayed and requests it.
     * Returns whether a dialog was requested.
     */
    private fun shouldShowLibraryDialog() : Boolean {
        // Choice order: What's New promo, What's New, LED tips, Bamboo Paper promo, accessories
        // promo. For example, if both the What's New promo and the LED tips are due, only the
        // promo is requested and marked. The LED tips stay due for a later launch. The two promos
        // other than What's New are skipped on the Montblanc variant.
        val prefs = Preferences.getAppPreferences(this)
        if (prefs.isLocalMigrationNeeded() || shouldShowMigrationLogin) {
            // No tips are shown while a migration is pending
            return false
        }
        val displayWhatsNew = prefs.shouldDisplayWhatsNew()
        val displayLedTips = prefs.shouldDisplayLedTips()
        val showAccessoriesPromoDialog = !Utils.isMontblancVariant() && prefs.shouldDisplayAccessoriesPromo()
        val showBambooPaperPromoDialog = !Utils.isMontblancVariant() && prefs.shouldDisplayBambooPaperPromo()
        val showWhatsNewPromoDialog = prefs.shouldDisplayWhatsNewPromo()

        val currentDialogType: DialogType?
        currentDialogType = when {
            showWhatsNewPromoDialog -> DialogType.WHATS_NEW_PROMO
            displayWhatsNew -> {
                // Choosing What's New also sets the What's New promo preference.
                prefs.setShowWhatsNewPromo()
                DialogType.WHATS_NEW
            }
            displayLedTips -> DialogType.LED_TIPS
            showBambooPaperPromoDialog -> DialogType.BAMBOO_PAPER_PROMO
            showAccessoriesPromoDialog -> DialogType.ACCESSORIES_PROMO
            else -> null
        }

        return if (currentDialogType != null) {
            // What's New is marked displayed by the migration request that follows it.
            when (currentDialogType) {
                DialogType.WHATS_NEW -> {}
                DialogType.LED_TIPS -> prefs.setLedTipsDisplayed()
                DialogType.ACCESSORIES_PROMO -> prefs.setAccessoriesPromoDisplayed()
                DialogType.BAMBOO_PAPER_PROMO -> prefs.setBambooPaperPromoDisplayed()
                DialogType.WHATS_NEW_PROMO -> prefs.setShowWhatsNewPromo()
                else -> return false
            }
            // Runs during onCreate, before any state is saved, so the request is not blocked by
            // isStateSaved unless another library dialog is already up.
            this.onLibraryDialogRequest(currentDialogType)
            true
        } else {
            // With no dialog due, What's New is still marked as displayed.
            prefs.setWhatsNewDisplayed()
            false
        }
    }

    override fun onBackPressed() {
        // any() stops at the first LibraryContainerFragment that consumes the back press. Only
        // when none does is the default back handling run.
        val isBackConsumed = supportFragmentManager.fragments.any {
            val libraryContainer = it as? LibraryContainerFragment
            libraryContainer?.onBackPressed() == true }
        if (!isBackConsumed) {
            super.onBackPressed()
        }
    }

    /**
     * Starts PreviewActivity with a scale-up animation from the row's thumbnail, passing the note
     * index as "currentNotePosition". If the view has no thumbnail ImageView, nothing is started.
     */
    override fun startPreviewActivity(toBeAnimated : View, noteIndex: Int) {
        val thumbnail : ImageView? = toBeAnimated.findViewById(R.id.img_file_thumb)
        thumbnail?.let {
            val showPreviewIntent = Intent(this@LibraryActivity, PreviewActivity::class.java)
            showPreviewIntent.putExtra("currentNotePosition", noteIndex)

            // Uses the drawable's bitmap, falling back to the view background when there is no
            // drawable.
            var bitmap = thumbnail.drawable?.toBitmap()
            if (bitmap == null) {
                bitmap = thumbnail.background?.let { drawable -> drawable.toBitmap() }
            }
            // Offsets 0,0 start the animation at the thumbnail view's top-left corner.
            val options = ActivityOptions.makeThumbnailScaleUpAnimation(toBeAnimated, bitmap, 0, 0)
            startActivityForResult(showPreviewIntent, REQUEST_CODE_PREVIEW, options.toBundle())
        }
    }

    override fun initToolbarMenu(toolbarView: Toolbar, res: Int) {
        // The menu layout is inflated straight into the toolbar (attached), then the container
        // fragment sets up its menu items.
        layoutInflater.inflate(res, toolbarView, true)
        (supportFragmentManager.findFragmentById(R.id.library_container) as? LibraryContainerFragment)?.initToolbarMenu()
    }

    override fun addNewNote() {
        val showDrawIntent = Intent(this, EditNoteActivity::class.java)
        showDrawIntent.putExtra("createNewNote", true)
        startActivity(showDrawIntent)
    }

    override fun addNewGroup() {
        LibraryBus.publish(ShowAddGroupDialogEvent())
    }

    override fun openGroupPreview(groupId: String) {
        LibraryBus.publish(OpenGroupEvent(groupId))
    }

    /**
     * groupId is passed on in both branches: as the "extraGroupId" extra to
     * AddNotesToGroupActivity, or directly to the group preview.
     */
    override fun openAddNotesToGroup(groupId: String, isNewGroup: Boolean, isLibraryEmpty: Boolean) {
        // Cannot start add notes activity if library is empty, thus we directly start group preview
        if (!isLibraryEmpty) {
            val showAddToGroup = Intent(this, AddNotesToGroupActivity::class.java)
            showAddToGroup.putExtra("extraGroupId", groupId)
            showAddToGroup.putExtra("extraNewGroup", isNewGroup)
            startActivityForResult(showAddToGroup, REQUEST_CODE_ADD_NOTES_TO_GROUP)
        } else {
            openGroupPreview(groupId)
        }
    }

    /**
     * The container is added without animation and tagged with its simple class name.
     */
    private fun showTabs(isRecreated : Boolean) {
        if (!isRecreated) {
            val tag = LibraryContainerFragment::class.java.simpleName
            beginTransaction(false).replace(R.id.library_container, LibraryContainerFragment.newInstance(), tag).commit()
        }
    }

    private fun startActivityWithSlideTransition(intent: Intent, requestCode: Int) {
        startActivityForResult(intent, requestCode)
        // Must follow the start call to replace the default transition of that launch.
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    //region Controller Listener callbacks
    override fun onInkSpaceLoginRequested() {
        // When the login dialog is not shown, the user is sent to the My Inkspace settings section
        // instead.
        val showInkSpaceLoginDialogCalled = loginController.showInkSpaceLoginDialog()
        if (!showInkSpaceLoginDialogCalled) {
            goToSettings("settings_my_inkspace")
        }
    }

    override fun onSettingsSelected() {
        goToSettings(null)
    }

    override fun onDeviceSettingsRequested(hasPairedDevice: Boolean) {
        // Checks run in order: an unpaired device goes to pairing first. Only then are the
        // smartpad preconditions checked, and an unset LiveData value counts as not satisfied.
        when {
            !hasPairedDevice -> startPairDeviceActivity()
            SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value != true -> startPreconditionActivity("Settings")
            else -> goToSettings("settings_discovery")
        }
    }

    override fun onLiveModeRequested() {
        if (SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value == true) {
            // A null transfer state counts as no transfer in progress.
            startActivityLiveMode(SmartpadServiceState.isTransferringFiles().value == true)
        } else {
            startPreconditionActivity("LiveMode")
        }
    }

    /**
     * targetedActivity tells the preconditions screen where to continue: "Settings", "LiveMode" or
     * "returnBack" in this class.
     */
    private fun startPreconditionActivity(targetedActivity : String) {
        val activityPreconditionsIntent = ActivityHelper.intentTo(Activities.ConnectivityPreconditions)
        activityPreconditionsIntent.putExtra("extraNavigateTo", targetedActivity)
        // Live mode opened from here starts on a new page, as startActivityLiveMode does.
        sharedPreferences.edit().putInt("currentNotePosition", -1).apply()
        startActivity(activityPreconditionsIntent)
    }

    override fun onInkSpaceSettingsRequested() {
        // Reads the current expiry event with peekContent, unlike the observer, which uses
        // getContentIfNotHandled.
        val value = cloudSyncScheduler.sessionExpired.value
        if (value?.peekContent() == true) {
            showSessionExpiredDialog()
        } else {
            goToSettings("settings_my_inkspace")
        }
    }

    override fun startTextSearchActivity(inGroups: Boolean) {
        val showDrawIntent = Intent(this, TextSearchActivity::class.java)
        showDrawIntent.putExtra("extraSearchInGroups", inGroups)
        startActivityForResult(showDrawIntent, REQUEST_CODE_SEARCH_NOTES)
        firebaseAnalyticsUtils?.makeScreenChangeAnalyticsEvent("TextSearch")
    }

    override fun showTagManagerScreen() {
        val showTagManagerIntent = Intent(this, TagManagerActivity::class.java)
        val screenTitle = "TagManager"
        firebaseAnalyticsUtils?.makeScreenChangeAnalyticsEvent(screenTitle)
        startActivityWithSlideTransition(showTagManagerIntent, REQUEST_CODE_TAG_MANAGER)
    }

    /**
     * Only RESULT_OK results are routed. Tag and group results are posted to activityResultEvents
     * rather than published directly, while export results open the share dialog at once. The
     * login controller gets every result, whatever its code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                REQUEST_CODE_TAG_MANAGER -> {
                    data?.getStringExtra("TagResult")?.let {
                        // postValue is used so the event reaches LibraryBus through the observer
                        // once the activity is active again.
                        activityResultEvents.postValue(TagSelectedEvent(it))
                    }
                }
                REQUEST_CODE_EXPORT_AS_TEXT -> {
                    ExportUtils.showShareDialogOnTextExport(
                            this,
                            ExportUtils.getExportExtras(resources, null),
                            data?.getStringExtra("exported_text"))
                }

                REQUEST_CODE_ADD_NOTES_TO_GROUP -> {
                    data?.let {
                        it.getStringExtra("extraGroupId")?.let {
                            activityResultEvents.postValue(OpenGroupEvent(it))
                        }
                    }
                }
            }
        }
        loginController.resolveAuthenticationResult(requestCode, resultCode)
    }

    override fun onExportAsTextRequested(data: Bundle) {
        val showExportIntent = Intent(this, ExportAsTextActivity::class.java)
        showExportIntent.putExtras(data)
        startActivityForResult(showExportIntent, REQUEST_CODE_EXPORT_AS_TEXT)
    }

    override fun onLibraryDialogRequest(dialogType: DialogType) {
        // This allows one library dialog at a time. The flag is cleared in
        // onLibraryDialogDismissed. No dialog is shown once the screen's state is saved (the app left).
        if (!libraryDialogDisplayed && !supportFragmentManager.isStateSaved) {
            libraryDialogDisplayed = true
            if (dialogType == DialogType.CREATE_FIRST_NOTE &&
                    SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value != true) {
                libraryDialogDisplayed = false
                // No dialog is shown in this case, so no dismissal will clear the flag; it is
                // reset just above.
                startPreconditionActivity("returnBack")
            } else {
                LibraryDialogFragment.newInstance(dialogType).show(supportFragmentManager, LibraryDialogFragment::class.java.name)
            }
        }
    }
    //endregion

    //region Navigation
    private fun goToSettings(sectionTag: String?) {
        sectionTag?.let {
            // Any section other than "settings_discovery", for example "settings_my_inkspace", is
            // reported as "InkspaceSettings". A null section opens the settings root without an
            // analytics event.
            val screenTitle = if (it == "settings_discovery") "DeviceSettings" else "InkspaceSettings"
            firebaseAnalyticsUtils?.makeScreenChangeAnalyticsEvent(screenTitle)
        }
        val intent = ActivityHelper.intentTo(Activities.Settings)
        intent.putExtra("settings_section", sectionTag)
        startActivity(intent)
    }

    /**
     * Clearing the flag lets the next onLibraryDialogRequest show a dialog; the dismissed type is
     * then forwarded to the container fragment.
     */
    override fun onLibraryDialogDismissed(type: DialogType?) {
        libraryDialogDisplayed = false
        (supportFragmentManager.findFragmentById(R.id.library_container) as? LibraryContainerFragment)?.onLibraryDialogDismissed(type)
    }



    private fun showUserSurveyDialog() {
        // The positive button opens the survey link in a Custom Tab. It is launched from the
        // application context, which needs FLAG_ACTIVITY_NEW_TASK. The dialog cannot be cancelled,
        // so the user must pick a button.
        CustomDialog.Builder(this@LibraryActivity)
                .setPositiveButtonClickListener {
                    val url = Uri.parse(getString(R.string.user_survey_dialog_link))
                    val builder = CustomTabsIntent.Builder().build()
                    builder.intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    builder.launchUrl(applicationContext, url)
                }
                .setTitleText(R.string.dialog_survey_title)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .setNegativeButtonText(R.string.dialog_survey_negative)
                .setDescriptionText(R.string.dialog_survey_text)
                .setTypeOfDialog(CustomDialog.TypeOfDialog.SURVEY_REQUEST)
                .setCancelable(false)
                .build()
                .show()
        // Marked as displayed as soon as the dialog is shown, regardless of which button is
        // pressed.
        Preferences.getAppPreferences(this).setAppSurveyDisplayed()
    }

    /**
     * Live mode is blocked while files are transferring, and the sync-in-progress alert is shown
     * instead. Otherwise "currentNotePosition" is reset to -1 before launch.
     */
    private fun startActivityLiveMode(isFileTransferActive : Boolean) {
        if (!isFileTransferActive) {
            val liveModeIntent = Intent(this@LibraryActivity, LiveModeActivity::class.java)
            sharedPreferences.edit().putInt("currentNotePosition", -1).apply()
            startActivityWithSlideTransition(liveModeIntent, REQUEST_CODE_LIVE_MODE)
        } else {
            showSyncInProgressDialog()
        }
    }

    private fun showSyncInProgressDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.live_mode_alert_sync_title)
                .setMessage(R.string.live_mode_alert_sync_description)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    private fun startPairDeviceActivity() {
        startActivity(ActivityHelper.intentTo(Activities.PairDevice))

    }

    //endregion

    private val sharedPreferences: SharedPreferences
        get() = defaultPreferences

    /**
     * When animate is true it sets enter, exit, pop-enter and pop-exit animations; this class only
     * calls it with false.
     */
    private fun beginTransaction(animate: Boolean): FragmentTransaction {
        val transaction = supportFragmentManager.beginTransaction()
        if (animate) {
            transaction.setCustomAnimations(R.anim.enter_from_right,
                    R.anim.exit_to_right,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right)
        }
        return transaction
    }

    /**
     * The request codes let onActivityResult tell launches apart. Only the tag manager,
     * export-as-text and add-notes-to-group codes have result handling there.
     */
    companion object {
        const val REQUEST_HAS_PENDING_MIGRATION_EXTRA = "hasPendingMigration"

        const val REQUEST_SHOW_MIGRATION_LOGIN_EXTRA = "requestShowMigrationLogin"
        /**
         * Used as the fragment tag for the migration dialog, both to find an existing one and to
         * show a new one.
         */
        const val DIALOG_TAG_MIGRATION_LOGIN = "migrationLogin"

        private const val REQUEST_CODE_PREVIEW = 1001
        private const val REQUEST_CODE_SETTINGS = 1002
        private const val REQUEST_CODE_EXPORT_AS_TEXT = 1005
        private const val REQUEST_CODE_SEARCH_NOTES = 1006
        private const val REQUEST_CODE_TAG_MANAGER = 1009
        private const val REQUEST_CODE_LIVE_MODE = 1008
        private const val REQUEST_CODE_ADD_NOTES_TO_GROUP = 1010
    }
}
