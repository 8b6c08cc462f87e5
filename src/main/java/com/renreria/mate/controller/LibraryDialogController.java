/*
 * Runs a paged dialog and builds its pages and buttons for one DialogType at a time.
 * initializeDialog installs a pager adapter with the layouts for that type, routes the page
 * buttons to this controller or to one of the anonymous click listeners, and records the type.
 * Button actions go out through Listener: dismissing, opening promos, and requesting or waiting
 * for a cloud login. saveState and restoreState carry the type, pager position, pending-login flag
 * and first-note id across recreation. Two EventBus subscribers react to note-transfer progress,
 * which loads and draws the first note and advances a page, and to login results.
 */
package com.renreria.mate.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;

import com.renreria.mate.R;
import com.renreria.mate.adapter.CreateFirstNoteDialogAdapter;
import com.renreria.mate.adapter.LibraryDialogAdapter;
import com.renreria.mate.adapter.ViperFirstNoteDialogAdapter;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.MateCloudManager;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.zushi.MigrationHelper;
import com.renreria.mate.controller.edit.LayerManipulator;
import com.renreria.mate.event.SparkNoteTransferProgressEvent;
import com.renreria.mate.event.cloud.CloudLoginSuccessfulEvent;
import com.renreria.mate.listener.AppRemoteOperationListener;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.persistence.InkSpaceAccountPreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.util.StrokeUtils;
import com.renreria.mate.view.LibraryDialogView;
import com.renreria.mate.view.PathRenderingView;
import com.renreria.smartpad.enums.DeviceType;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LibraryDialogController implements BaseController, View.OnClickListener, LibraryDialogView.OnDismissListener {

    private static final boolean DEBUG = false;
    private static final String TAG = "LibraryDialogController";

    /**
     * Bundle keys shared by saveState and restoreState; renaming one makes bundles written before
     * the change restore without that value.
     */
    private static final String STATE_KEY_LIBRARY_DIALOG = "dialogType";
    private static final String STATE_KEY_CREATE_FIRST_NOTE_ID = "createFirstNoteId";
    private static final String STATE_KEY_VIEW_PAGER_STATE = "pagerState";
    private static final String STATE_KEY_LOGIN_BUTTON = "loginButton";

    /**
     * Every constant has its own case in initializeDialog, so that switch's default branch is
     * reached only by a constant that has no case there.
     */
    public enum DialogType {
        CREATE_FIRST_NOTE,
        LED_TIPS,
        ACCESSORIES_PROMO,
        BAMBOO_PAPER_PROMO,
        WHATS_NEW,
        MANUAL_SYNC,
        INK_SPACE_LOGIN,
        DATA_MIGRATION_REQUESTED,
        DATA_MIGRATION_IN_PROGRESS,
        DATA_MIGRATION_COMPLETED,
        WHATS_NEW_PROMO
    }

    public interface Listener {
        public void onDialogDismissed();
        public void onAccessoriesRequest();
        public void onBambooPaperRequest();
        /**
         * The argument is called when the login operation finishes; some callers pass one that
         * closes the dialog and others pass one that posts a login event.
         */
        public void onInkSpaceLoginRequest(AppRemoteOperationListener onWhatsNewRemoteOperationCompleted);
        public void onLoggedIn();
        public void subscribeForLogin(AppRemoteOperationListener appRemoteOperationListener);
    }

    /**
     * Null until initializeDialog succeeds and again after onDismiss; saveState writes it as is,
     * and restoreState rebuilds the dialog only when it is non-null.
     */
    private DialogType type;
    private LibraryDialogView dialogView;
    private final Context context;
    private Listener listener;
    private final LibraryDialogAdapter whatNewDialogAdapter;
    private final DatabaseManager databaseManager;
    private MateCloudManager cloudManager;
    /**
     * The note drawn on the create-first-note page, set by the note-available callback or by
     * restoreState; its identifier is what saveState keeps.
     */
    private Note note;

    /**
     * True while a WHATS_NEW or WHATS_NEW_PROMO dialog is set up; processLogin reads it to decide
     * whether a finished login closes the dialog.
     */
    private boolean whatsNewIndProgress;

    /**
     * Set once the first note has been drawn, so later final-page progress events do not bind
     * another note callback.
     */
    private boolean noteDisplayed;
    /**
     * Set by processLogin and cleared by onLogeedIn; it is saved so that a recreated controller
     * subscribes again for a login still in progress.
     */
    private boolean isLoginPressed;
    private LibraryDialogAdapter loginAdapter;

    /**
     * Handles the WHATS_NEW pages: the first page's button moves to the second page, and the
     * second page's buttons either start a login that closes the dialog when done or close it at
     * once.
     */
    private View.OnClickListener whatNewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_whats_new:
                    dialogView.showNextPage(true);
                    break;
                case R.id.btn_whats_new_user:
                    listener.onInkSpaceLoginRequest(onWhatsNewRemoteOperationCompleted);
                    break;
                case R.id.btn_pos_whats_new_no_user:
                    listener.onInkSpaceLoginRequest(onWhatsNewRemoteOperationCompleted);
                    break;
                case R.id.btn_neg_whats_new_no_user:
                    // Cleared before closing so that a later processLogin call takes the branch
                    // that posts a login event instead of closing a dialog.
                    whatsNewIndProgress = false;
                    listener.onDialogDismissed();
                    onDismiss();
                    break;
            }
        }
    };

    /**
     * Handles the WHATS_NEW_PROMO pages: the promo button advances one page and the done button
     * clears the in-progress flag and closes.
     */
    private View.OnClickListener whatNewPromoOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_whats_new_promo:
                    dialogView.showNextPage(true);
                    break;
                case R.id.btn_whats_new_tags_promo_done:
                    whatsNewIndProgress = false;
                    onDismiss();
                    break;
            }
        }
    };

    /**
     * All three migration layouts share this listener, and each of their buttons only closes the
     * dialog; the process methods for these types hide the close button.
     */
    private View.OnClickListener dataMigrationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_data_migration_requested:
                case R.id.btn_data_migration_in_progress:
                case R.id.btn_data_migration_completed:
                    onDismiss();
                    break;
            }
        }
    };

    /**
     * Completion callback that closes a what's-new style dialog after login.
     */
    private AppRemoteOperationListener onWhatsNewRemoteOperationCompleted = new AppRemoteOperationListener() {
        @Override
        public void onOperationCompleted() {
            // The callback is posted to the main looper so that the flag change and dismissal run
            // on the UI thread, whichever thread calls onOperationCompleted.
            Handler mainHandler = new Handler(context.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    whatsNewIndProgress = false;
                    listener.onDialogDismissed();
                    onDismiss();
                }
            };
            mainHandler.post(myRunnable);
        }
    };
    
    /**
     * Registers itself as the view's dismiss listener and takes the cloud and database singletons
     * from the view's context; no dialog content is built until initializeDialog.
     */
    public LibraryDialogController(LibraryDialogView dialogView, Listener listener) {
        this.dialogView = dialogView;
        this.context = dialogView.getContext();
        this.listener = listener;
        dialogView.setOnDismissListener(this);
        whatNewDialogAdapter = new LibraryDialogAdapter();
        whatNewDialogAdapter.delegateClickHandling(whatNewOnClickListener);
        cloudManager = MateCloudManager.getInstance(context);
        databaseManager = DatabaseManager.getInstance(context);
    }

    /**
     * Builds the create-first-note pager from the stored device type: VIPER gets
     * ViperFirstNoteDialogAdapter and every other type gets CreateFirstNoteDialogAdapter, with
     * clicks going to onClick in both cases and a page listener that does nothing.
     */
    private void setAdapter() {
        DeviceType deviceType = Preferences.getDevicePreferences(context).getDeviceType();
        boolean isViper = (deviceType == DeviceType.VIPER) ? true : false;

        if (isViper) {
            ViperFirstNoteDialogAdapter adapter = new ViperFirstNoteDialogAdapter();
            adapter.delegateClickHandling(this);
            dialogView.setPagerAdapter(adapter);
            dialogView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // Setting the offscreen limit to the page count keeps every page instantiated, which
            // lets dialogView.findViewById reach create_first_note_strokes_view even when that
            // page is not the current one.
            dialogView.setOffscreenPageLimit(adapter.getCount());
        } else {
            CreateFirstNoteDialogAdapter adapter = new CreateFirstNoteDialogAdapter();
            adapter.delegateClickHandling(this);

            dialogView.setPagerAdapter(adapter);
            dialogView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            dialogView.setOffscreenPageLimit(adapter.getCount());
        }
    }

    /**
     * Returns true after storing the type and false only from the default branch. For example,
     * LED_TIPS gets a two-page pager with swiping and the page indicator, while the other types
     * are moved through pages by their buttons.
     */
    public boolean initializeDialog(DialogType type) {
        boolean initialized = false;
        switch (type) {
            case CREATE_FIRST_NOTE:
                setAdapter();
                break;
            case LED_TIPS:
                LibraryDialogAdapter dialogAdapter = new LibraryDialogAdapter(
                    R.layout.led_tips_step_1,
                    R.layout.led_tips_step_2
                );

                dialogView.setPagerAdapter(dialogAdapter);
                // LED_TIPS is the only type that turns on swiping and the indicator here, and its
                // adapter has no click delegation, so swiping is its only way between pages.
                dialogView.setPageSwipeEnabled(true);
                dialogView.setPagerIndicatorVisible(true);

                dialogView.setOffscreenPageLimit(dialogAdapter.getCount());
                break;
            case ACCESSORIES_PROMO:
                LibraryDialogAdapter dAdapter = new LibraryDialogAdapter(
                    R.layout.accessories_promo
                );

                dAdapter.delegateClickHandling(this);
                dialogView.setPagerAdapter(dAdapter);
                dialogView.setOffscreenPageLimit(dAdapter.getCount());

                break;
            case BAMBOO_PAPER_PROMO:
                LibraryDialogAdapter bAdapter = new LibraryDialogAdapter(
                    R.layout.bamboo_paper_promo
                );

                bAdapter.delegateClickHandling(this);
                dialogView.setPagerAdapter(bAdapter);
                dialogView.setOffscreenPageLimit(bAdapter.getCount());
                break;
            case WHATS_NEW:
                processWhatsNew();
                break;
            case DATA_MIGRATION_REQUESTED:
                processDataMigrationRequested();
                break;
            case DATA_MIGRATION_IN_PROGRESS:
                processDataMigrationInProgress();
                break;
            case DATA_MIGRATION_COMPLETED:
                processDataMigrationCompleted();
                break;
            case MANUAL_SYNC:
                LibraryDialogAdapter mAdapter = new LibraryDialogAdapter(R.layout.manual_sync_dialog_layout);
                mAdapter.delegateClickHandling(this);
                dialogView.setPagerAdapter(mAdapter);
                dialogView.setOffscreenPageLimit(mAdapter.getCount());
                break;
            case INK_SPACE_LOGIN:
                loginAdapter = new LibraryDialogAdapter(R.layout.inkspace_login);
                loginAdapter.delegateClickHandling(this);
                dialogView.setPagerAdapter(loginAdapter);
                dialogView.setOffscreenPageLimit(loginAdapter.getCount());
                break;
            case WHATS_NEW_PROMO:
                processWhatsNewPromo();
                break;
            default:
                return initialized; // Early return.
        }

        // The type is stored only after its pages were built, so saveState never records a type
        // that was not set up.
        this.type = type;
        return true;
    }

    /**
     * Before showing the page, this stores in preferences that the what's-new dialog was displayed
     * and that a local migration is needed.
     */
    private void processDataMigrationRequested() {
        Preferences.getAppPreferences(context).setWhatsNewDisplayed();
        Preferences.getAppPreferences(context).setLocalMigrationNeeded(true);
        LibraryDialogAdapter adapter = new LibraryDialogAdapter(R.layout.data_migration_requested);
        dialogView.hideCloseButton();
        adapter.delegateClickHandling(dataMigrationClickListener);
        dialogView.setPagerAdapter(adapter);
        dialogView.setOffscreenPageLimit(adapter.getCount());
    }

    private void processDataMigrationCompleted() {
        LibraryDialogAdapter adapter = new LibraryDialogAdapter(R.layout.data_migration_completed);
        dialogView.hideCloseButton();
        adapter.delegateClickHandling(dataMigrationClickListener);
        dialogView.setPagerAdapter(adapter);
        dialogView.setOffscreenPageLimit(adapter.getCount());
    }

    /**
     * Same setup as the other migration pages, using the in-progress layout.
     */
    private void processDataMigrationInProgress() {
        LibraryDialogAdapter adapter = new LibraryDialogAdapter(R.layout.data_migration_in_progress);
        dialogView.hideCloseButton();
        adapter.delegateClickHandling(dataMigrationClickListener);
        dialogView.setPagerAdapter(adapter);
        dialogView.setOffscreenPageLimit(adapter.getCount());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * The pager's own saved state holds the current page; the note id is written only when a first
     * note was loaded.
     */
    @Override
    public void saveState(Bundle state) {
        state.putSerializable(STATE_KEY_LIBRARY_DIALOG, type);
        state.putParcelable(STATE_KEY_VIEW_PAGER_STATE, dialogView.getViewPager().onSaveInstanceState());
        state.putBoolean(STATE_KEY_LOGIN_BUTTON, isLoginPressed);
        if (note != null) state.putString(STATE_KEY_CREATE_FIRST_NOTE_ID, note.getIdentifier());
    }

    @Override
    public void restoreState(Bundle state) {
        if (state != null) {
            // The dialog is rebuilt before the pager state is applied, so the restored page
            // position refers to the rebuilt adapter.
            DialogType type = (DialogType) state.getSerializable(STATE_KEY_LIBRARY_DIALOG);
            Parcelable pagerState = state.getParcelable(STATE_KEY_VIEW_PAGER_STATE);
            if (type != null) initializeDialog(type);
            dialogView.getViewPager().onRestoreInstanceState(pagerState);

            // saveState always writes this key, so a bundle that came from saveState has a value
            // to unbox here.
            isLoginPressed = (Boolean) state.getSerializable(STATE_KEY_LOGIN_BUTTON);

            // The flag is kept after re-subscribing, so a later saveState still stores the pending
            // login.
            if (isLoginPressed) {
                registerForLogin();
            }

            // restore first note state.
            String noteID = state.getString(STATE_KEY_CREATE_FIRST_NOTE_ID);
            if (noteID != null) {
                note = databaseManager.findNoteById(noteID);

                // The login flag has already been restored above.
                if (note == null) return; // Early return.

                note = databaseManager.loadFullNote(note);
                // Finding the strokes view has to wait until the rebuilt pages are laid out; the
                // listener removes itself so it runs once, and returning false cancels that one
                // draw pass while the note is set up.
                dialogView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        dialogView.getViewTreeObserver().removeOnPreDrawListener(this);
                        PathRenderingView noteView = (PathRenderingView) dialogView.findViewById(R.id.create_first_note_strokes_view);
                        setCreateFirstNote(noteView);
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Clicks from the create-first-note, promo, manual-sync and login layouts; each becomes a
     * Listener call, a page change or a login.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_introduction_dialog_action_finish:
                listener.onDialogDismissed();
                break;
            case R.id.button_introduction_dialog_action_next:
                dialogView.showNextPage(true);
                break;
            case R.id.button_accessories_promo:
                listener.onAccessoriesRequest();
                break;
            case R.id.button_bamboo_paper_promo:
                listener.onBambooPaperRequest();
                break;
            case R.id.btn_inkspace_login:
                processLogin();
                break;
            // Uses the what's-new completion listener, so a finished login closes this dialog
            // instead of posting a login event.
            case R.id.btn_inkspace_migrate_login:
                listener.onInkSpaceLoginRequest(onWhatsNewRemoteOperationCompleted);
                break;
            case R.id.btn_manual_sync_dismiss:
                // Falls through on purpose: dismiss also turns off the manual-sync dialog in
                // preferences, and then both buttons close the dialog.
                Preferences.getAppPreferences(context).setManualSyncDialogShow(false);
            case R.id.btn_manual_sync_ok:
                listener.onDialogDismissed();
                break;
        }
    }

    /**
     * Outside a what's-new dialog, a finished login posts CloudLoginSuccessfulEvent(true) on the
     * app bus, which reaches onLogeedIn when this controller is registered. Inside one, it closes
     * the dialog. The pressed flag is set in both cases, right after the request is made.
     */
    private void processLogin() {
        if (!whatsNewIndProgress) {
            listener.onInkSpaceLoginRequest(new AppRemoteOperationListener() {
                @Override
                public void onOperationCompleted() {
                    EventBusProvider.getAppEventBus().post(new CloudLoginSuccessfulEvent(true));
                }
            });
        } else {
            listener.onInkSpaceLoginRequest(onWhatsNewRemoteOperationCompleted);
        }

        isLoginPressed = true;
    }

    /**
     * Used after restoreState: it subscribes through the listener for the pending login's result
     * and does not start a new login.
     */
    private void registerForLogin() {
        listener.subscribeForLogin(new AppRemoteOperationListener() {
            @Override
            public void onOperationCompleted() {
                EventBusProvider.getAppEventBus().post(new CloudLoginSuccessfulEvent(true));
            }
        });
    }

    /**
     * Builds a migration-requested page whose buttons are handled by the what's-new listener, not
     * the migration listener.
     */
    private void buildUpdatingLibraryDialogAdapter() {
        LibraryDialogAdapter adapter = new LibraryDialogAdapter(R.layout.data_migration_requested);
        dialogView.hideCloseButton();
        adapter.delegateClickHandling(whatNewOnClickListener);
        dialogView.setPagerAdapter(adapter);
        dialogView.setOffscreenPageLimit(adapter.getCount());
    }

    /**
     * Builds a two-page what's-new pager. The second page depends on evidence of a past login: a
     * non-empty old token, any non-null new token (even an empty one), or a non-null last migrated
     * user id selects whats_new_user. Only an empty or null old token, a null new token and no
     * migrated id give whats_new_no_user.
     */
    private void processWhatsNew() {
        whatsNewIndProgress = true;
        dialogView.hideCloseButton();
        LibraryDialogAdapter adapter = new LibraryDialogAdapter();
        adapter.delegateClickHandling(whatNewOnClickListener);
        adapter.addPageId(R.layout.whats_new);
        dialogView.setPagerAdapter(adapter);

        boolean userLoggedIn = false;

        InkSpaceAccountPreferences prefs = Preferences.getInkspaceAccountPreferences(context);
        String accessToken = prefs.getOldAccessToken();
        String newAccessToken = prefs.getAccessToken();
        String lastMigratedUserId = MigrationHelper.getLastLoggedInUserId(context);
        userLoggedIn = lastMigratedUserId != null;

        if ((accessToken == null || accessToken.isEmpty()) && newAccessToken == null && !userLoggedIn) {
            userLoggedIn = false;
        } else {
            userLoggedIn = true;
        }
        
        if (userLoggedIn) {
            adapter.addPageId(R.layout.whats_new_user);
        } else {
            adapter.addPageId(R.layout.whats_new_no_user);
        }

        dialogView.setOffscreenPageLimit(adapter.getCount());
    }


    /**
     * Three promo pages. Pages two and three are added after the adapter is attached, and the
     * offscreen limit is read after all three are added, so it is 3.
     */
    private void processWhatsNewPromo() {
        whatsNewIndProgress = true;
        dialogView.hideCloseButton();
        LibraryDialogAdapter adapter = new LibraryDialogAdapter();
        adapter.delegateClickHandling(whatNewPromoOnClickListener);
        adapter.addPageId(R.layout.whats_new_promo_one);
        dialogView.setPagerAdapter(adapter);
        adapter.addPageId(R.layout.whats_new_promo_two);
        adapter.addPageId(R.layout.whats_new_promo_three);
        dialogView.setOffscreenPageLimit(adapter.getCount());
    }

    /**
     * Clearing type makes a later saveState store null, so restoreState will not rebuild a
     * dismissed dialog.
     */
    @Override
    public void onDismiss() {
        type = null;
        listener.onDialogDismissed();
    }

    /**
     * Sticky and run on the main thread, so it also receives the last posted progress event when
     * it subscribes. When the transfer reaches its final page (for example page 4 of 4) and no
     * note has been shown yet, it binds a note-available callback.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SparkNoteTransferProgressEvent event) {
        if (event.currentPageNumber == event.pageCount && !noteDisplayed) {
            databaseManager.bindNoteAvailableCallback(getNoteAvailableCallback());
        }
    }

    /**
     * The callback does nothing while the strokes view is absent, and then stays bound for a later
     * result. Once the view exists, it stores the note, draws it, moves the pager forward on the
     * main thread, marks the note as displayed and unbinds itself.
     */
    private DatabaseManager.NoteAvailableCallback getNoteAvailableCallback() {
        return result -> {
            PathRenderingView noteView = (PathRenderingView) dialogView.findViewById(R.id.create_first_note_strokes_view);
            if (noteView != null) {
                note = result;
                setCreateFirstNote(noteView);
                noteView.setup(note);
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(() -> dialogView.showNextPage(true));
                noteDisplayed = true;
                databaseManager.unbindNoteAvailableCallback();
            }
        };
    }

    /**
     * Uses the default thread mode, so it runs on the posting thread. The pending flag is cleared
     * for any result, but the listener is told only on success.
     */
    @Subscribe
    public void onLogeedIn(CloudLoginSuccessfulEvent event) {
        isLoginPressed = false;
        if (event.success) listener.onLoggedIn();
    }

    /**
     * Needs note to be non-null and does nothing for a null view. It wraps all of the note's
     * strokes in a single Layer and posts the layer assignment and redraw to the main thread, so
     * the view repaints with the note's paths.
     */
    private void setCreateFirstNote(PathRenderingView noteView) {
        if (noteView != null) {
            LayerManipulator layerManipulator = new LayerManipulator(context, note, null, null);
            noteView.setLayerManipulator(layerManipulator);

            Handler mainHandler = new Handler(context.getMainLooper());
            Layer layer = new Layer(note, StrokeUtils.getStrokes(note));
            List<Layer> layers = new ArrayList<>();
            layers.add(layer);
            Runnable myRunnable = () -> {
                layerManipulator.setLayers(layers);
                noteView.redrawPaths();
            };
            mainHandler.post(myRunnable);
        }
    }
}
