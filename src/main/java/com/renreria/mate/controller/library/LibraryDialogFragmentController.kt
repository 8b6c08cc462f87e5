/*
 * initializeDialog picks the pages and the close rules for a dialog type and stores the type. The
 * click handler, onResume, onDismiss and the transfer subscriber all check that type. Login
 * requests go out through the listener with one of two completion callbacks, chosen by whether
 * What's New is running, and both post to the main looper. A lifecycle observer registers on the
 * app event bus at ON_CREATE and unregisters at ON_DESTROY, also dropping the note callback then.
 * saveState and restoreState carry the type, the pager state and a pending login across
 * recreation.
 */
package com.renreria.mate.controller.library

import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renreria.mate.R
import com.renreria.mate.adapter.LibraryDialogAdapter
import com.renreria.mate.cloud.zushi.MigrationHelper
import com.renreria.mate.controller.EventBusProvider
import com.renreria.mate.enums.DialogType
import com.renreria.mate.event.SparkNoteTransferProgressEvent
import com.renreria.mate.event.cloud.CloudLoginSuccessfulEvent
import com.renreria.mate.listener.AppRemoteOperationListener
import com.renreria.mate.listener.LibraryControllerFragmentListener
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.util.RasterCacheUtils
import com.renreria.mate.view.LibraryDialogView
import com.renreria.nimbus.authentication.NimbusAuthenticator
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Fills the library dialog's pager for its DialogType and routes the pages' buttons to the
 * listener. It keeps the type, the page and a login in progress across recreation, and follows a
 * pad transfer while the first-note dialog shows.
 */
class LibraryDialogFragmentController(
        dialogView: LibraryDialogView,
        private val listener: LibraryControllerFragmentListener,
        lifecycle: Lifecycle
) : View.OnClickListener, LibraryDialogView.OnDismissListener {

    /**
     * The setter attaches this controller as dismiss listener again, so a replacement view still
     * reports dismissal.
     */
    var dialogView: LibraryDialogView = dialogView
        set(value) {
            field = value
            value.setOnDismissListener(this)
        }

    /**
     * Taken from the constructor's view, so it stays that view's context even after dialogView is
     * replaced.
     */
    private val context = dialogView.context
    private val databaseManager = DatabaseManager.getInstance(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * null means no dialog is set up. onDismiss clears it, and a null or unhandled type passed to
     * initializeDialog leaves it as it was.
     */
    private var type: DialogType? = null
    /**
     * True from showing a What's New dialog until its login completes or is declined. processLogin
     * reads it to choose the completion callback.
     */
    private var whatsNewInProgress = false
    private var isLoginPressed = false
    /**
     * Set once the arrived note is shown; from then on, further transfer events bind no callback.
     */
    private var noteDisplayed = false

    /** A login started from What's New ends What's New and closes the dialog. */
    private val onWhatsNewRemoteOperationCompleted = AppRemoteOperationListener {
        // Posted to the main looper, so the flag change and the dismissal run on the UI thread
        // whatever thread calls the listener.
        mainHandler.post {
            whatsNewInProgress = false
            onDismiss()
        }
    }

    /** A login from the dialog closes it and tells the library, which goes on with what it was for. */
    private val onLoginCompleted = AppRemoteOperationListener {
        mainHandler.post {
            listener.onLoggedIn()
            EventBusProvider.getAppEventBus().post(CloudLoginSuccessfulEvent(true))
        }
    }

    init {
        dialogView.setOnDismissListener(this)
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            val bus = EventBusProvider.getAppEventBus()
            // The isRegistered check avoids a second registration, which EventBus rejects by
            // throwing.
            if (event == Lifecycle.Event.ON_CREATE && !bus.isRegistered(this)) bus.register(this)
            if (event == Lifecycle.Event.ON_DESTROY) {
                bus.unregister(this)
                // Drops any note callback bound by onEventMainThread, since that callback refers
                // to this controller and its view.
                databaseManager.unbindNoteAvailableCallback()
            }
        })
    }

    fun initializeDialog(type: DialogType?, position: Int) {
        // A null or unhandled type returns here, before the view or the stored type is touched;
        // restoreState relies on this when no dialog was saved.
        val adapter = when (type) {
            DialogType.CREATE_FIRST_NOTE -> LibraryDialogAdapter(R.layout.create_first_note_step_1,
                    R.layout.create_first_note_step_2, R.layout.create_first_note_result)
            // Only the tips pages can be swiped and show the page indicator.
            DialogType.LED_TIPS -> LibraryDialogAdapter(R.layout.led_tips_step_1, R.layout.led_tips_step_2).also {
                dialogView.setPageSwipeEnabled(true)
                dialogView.setPagerIndicatorVisible(true)
            }
            DialogType.ACCESSORIES_PROMO -> LibraryDialogAdapter(R.layout.accessories_promo)
            DialogType.BAMBOO_PAPER_PROMO -> LibraryDialogAdapter(R.layout.bamboo_paper_promo)
            DialogType.MANUAL_SYNC -> LibraryDialogAdapter(R.layout.manual_sync_dialog_layout)
            DialogType.INK_SPACE_LOGIN -> LibraryDialogAdapter(R.layout.inkspace_login)
            DialogType.WHATS_NEW -> whatsNewAdapter()
            DialogType.WHATS_NEW_PROMO -> {
                whatsNewInProgress = true
                LibraryDialogAdapter(R.layout.whats_new_promo_one, R.layout.whats_new_promo_two, R.layout.whats_new_promo_three)
            }
            DialogType.DATA_MIGRATION_REQUESTED -> {
                // Asking for the migration also counts as having seen What's New.
                Preferences.getAppPreferences(context).setWhatsNewDisplayed()
                Preferences.getAppPreferences(context).setLocalMigrationNeeded(true)
                LibraryDialogAdapter(R.layout.data_migration_requested)
            }
            DialogType.DATA_MIGRATION_IN_PROGRESS -> LibraryDialogAdapter(R.layout.data_migration_in_progress)
            DialogType.DATA_MIGRATION_COMPLETED -> LibraryDialogAdapter(R.layout.data_migration_completed)
            else -> return
        }
        // These dialogs close only through their own buttons.
        if (type in listOf(DialogType.WHATS_NEW, DialogType.WHATS_NEW_PROMO, DialogType.DATA_MIGRATION_REQUESTED,
                        DialogType.DATA_MIGRATION_IN_PROGRESS, DialogType.DATA_MIGRATION_COMPLETED)) {
            dialogView.hideCloseButton()
        }
        // The adapter passes clicks on its pages' buttons to onClick below.
        adapter.delegateClickHandling(this)
        dialogView.setPagerAdapter(adapter)
        // Every page stays created, so views of any page can be found by id.
        dialogView.setOffscreenPageLimit(adapter.count)
        // Set after the adapter, so the index refers to the new pages.
        dialogView.viewPager.currentItem = position
        this.type = type
    }

    /** The intro, then a page for a user with account data or one for a user without. */
    private fun whatsNewAdapter(): LibraryDialogAdapter {
        whatsNewInProgress = true
        val prefs = Preferences.getInkspaceAccountPreferences(context)
        // Any one of three signs counts as an account: a non-empty old token, a current token, or
        // a last user id kept by the migration.
        val hasAccount = !prefs.oldAccessToken.isNullOrEmpty() || prefs.accessToken != null ||
                MigrationHelper.getLastLoggedInUserId(context) != null
        return LibraryDialogAdapter(R.layout.whats_new, if (hasAccount) R.layout.whats_new_user else R.layout.whats_new_no_user)
    }

    /** Back from the sign-in screen with a signed-in user: the login dialog has done its job. */
    fun onResume() {
        // For the login dialog only: returning with a signed-in user counts as a completed login.
        if (type == DialogType.INK_SPACE_LOGIN && NimbusAuthenticator.hasLoggedUser) listener.onLoggedIn()
    }

    fun onConfigurationChanged(newConfig: Configuration) {
    }

    override fun onClick(v: View) {
        when (v.id) {
            // These buttons all move to the next page.
            R.id.button_introduction_dialog_action_next, R.id.button_whats_new, R.id.btn_whats_new_promo -> dialogView.showNextPage(true)
            R.id.button_introduction_dialog_action_finish, R.id.btn_whats_new_tags_promo_done, R.id.btn_manual_sync_ok -> listener.onDialogDismissed()
            // Turns the manual-sync dialog off in the preferences before closing.
            R.id.btn_manual_sync_dismiss -> {
                Preferences.getAppPreferences(context).setManualSyncDialogShow(false)
                listener.onDialogDismissed()
            }
            R.id.button_accessories_promo -> listener.onAccessoriesRequest()
            R.id.button_bamboo_paper_promo -> listener.onBambooPaperRequest()
            R.id.btn_inkspace_login -> processLogin(true)
            R.id.btn_inkspace_sign_up -> processLogin(false)
            // Both start a login with the What's New callback, which ends What's New and closes
            // the dialog when the login completes.
            R.id.btn_whats_new_user, R.id.btn_pos_whats_new_no_user ->
                listener.onInkSpaceAuthenticationRequest(true, onWhatsNewRemoteOperationCompleted)
            R.id.btn_neg_whats_new_no_user -> {
                // Clears the flag before onDismiss, so What's New counts as finished.
                whatsNewInProgress = false
                onDismiss()
            }
            R.id.btn_data_migration_requested, R.id.btn_data_migration_in_progress, R.id.btn_data_migration_completed -> onDismiss()
        }
    }

    private fun processLogin(isLogin: Boolean) {
        // With What's New running, a completed login ends it and closes the dialog; otherwise
        // onLoginCompleted tells the library.
        listener.onInkSpaceAuthenticationRequest(isLogin, if (whatsNewInProgress) onWhatsNewRemoteOperationCompleted else onLoginCompleted)
        // Kept in the saved state: after recreation the dialog listens for this login again.
        isLoginPressed = true
    }

    override fun onDismiss() {
        // Unbinds only if the note never arrived, since after display the callback has already
        // unbound itself.
        if (type == DialogType.CREATE_FIRST_NOTE && !noteDisplayed) databaseManager.unbindNoteAvailableCallback()
        // Cleared so that a late transfer event or onResume does nothing for a closed dialog.
        type = null
        listener.onDialogDismissed()
    }

    fun saveState(state: Bundle) {
        // A null type is stored as null, and restoreState then hands it to initializeDialog, which
        // sets nothing up.
        state.putSerializable(STATE_KEY_DIALOG_TYPE, type)
        state.putParcelable(STATE_KEY_PAGER_STATE, dialogView.viewPager.onSaveInstanceState())
        state.putBoolean(STATE_KEY_LOGIN_PRESSED, isLoginPressed)
    }

    fun restoreState(state: Bundle?) {
        state ?: return
        // Rebuilt at page 0; the saved pager state below then restores the page.
        initializeDialog(state.getSerializable(STATE_KEY_DIALOG_TYPE) as DialogType?, 0)
        state.getParcelable<Parcelable>(STATE_KEY_PAGER_STATE)?.let { dialogView.viewPager.onRestoreInstanceState(it) }
        if (state.getBoolean(STATE_KEY_LOGIN_PRESSED)) {
            // Kept, so a later save still stores the pending login.
            isLoginPressed = true
            // Attaches onLoginCompleted again through the listener, so the pending login still
            // reaches this controller.
            listener.subscribeForLogin(onLoginCompleted)
        }
    }

    /** The last page of a pad transfer: the note that arrives is shown on the dialog's last page. */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SparkNoteTransferProgressEvent) {
        // Acts only on the last transferred page: page 3 of 3 binds, page 2 of 3 does nothing.
        // Because the subscription is sticky, an event posted before registration still arrives
        // here.
        if (type == DialogType.CREATE_FIRST_NOTE && event.currentPageNumber == event.pageCount && !noteDisplayed) {
            databaseManager.bindNoteAvailableCallback { note ->
                mainHandler.post {
                    // The dialog may have closed or changed type before this post ran.
                    if (type != DialogType.CREATE_FIRST_NOTE) return@post
                    val thumb = RasterCacheUtils.getThumbFile(context, note.identifier)
                    // Uses the cached thumbnail or generates one. If generating fails, the image
                    // stays as it was, but the page still advances.
                    if (thumb.exists() || RasterCacheUtils.generateThumbnail(context, note)) {
                        dialogView.findViewById<ImageView>(R.id.create_first_note_strokes_view)
                                ?.setImageBitmap(BitmapFactory.decodeFile(thumb.path))
                    }
                    // Jumps to the last page: index 2 for 3 pages, and index 0 when there is no
                    // adapter.
                    dialogView.viewPager.currentItem = (dialogView.viewPager.adapter?.count ?: 1) - 1
                    noteDisplayed = true
                    // One note is enough; noteDisplayed also keeps later events from binding
                    // again.
                    databaseManager.unbindNoteAvailableCallback()
                }
            }
        }
    }

    companion object {
        /**
         * Bundle keys for saveState and restoreState; changing them loses state saved under the
         * old keys.
         */
        private const val STATE_KEY_DIALOG_TYPE = "dialogType"
        private const val STATE_KEY_PAGER_STATE = "pagerState"
        private const val STATE_KEY_LOGIN_PRESSED = "loginButton"
    }
}
