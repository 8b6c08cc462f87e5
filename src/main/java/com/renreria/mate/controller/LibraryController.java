/*
 * Runs the note library screen. It builds the grid RecyclerView and its adapter, turns toolbar,
 * overflow, export and tag-menu clicks into actions, and reacts to EventBus events for sync
 * status, data migration, merging, Bluetooth live mode and note transfers. initListeners must run
 * first, because it sets itemManipulator, adapter and gridLayoutHelper, which almost every later
 * method reads. The base class keeps an integer menu code through getMenuShown/setMenuShown: 1 is
 * the overflow menu, 2 the export menu and 3 the tablet tag dialog. restoreMenu uses that code to
 * reopen the same menu after a configuration change. Migration runs in order: local migration
 * first, then server migration through a sync, and otherwise a shadow-migration check.
 */
package com.renreria.mate.controller;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import cloud.renreria.com.wacomcloud.manager.CloudTransactionListener;

import com.renreria.cloud.RenreriaCloudClient;
import com.renreria.cloud.authentication.UserManager;
import com.renreria.cloud.authentication.RenreriaUser;
import com.renreria.mate.R;
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter;
import com.renreria.mate.adapter.NotesCollection;
import com.renreria.mate.adapter.TagManagerAdapter;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.cloud.CloudService;
import com.renreria.mate.cloud.CloudServiceProvider;
import com.renreria.mate.cloud.manager.CloudSameThreadListener;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.zushi.MigrationHelper;
import com.renreria.mate.dialog.AnchoredDialog;
import com.renreria.mate.dialog.ContextMenuHelper;
import com.renreria.mate.dialog.ListMenuFactory;
import com.renreria.mate.dialog.MenuData;
import com.renreria.mate.dialog.MenuItemData;
import com.renreria.mate.dialog.SnackbarBuilder;
import com.renreria.mate.enums.DialogType;
import com.renreria.mate.event.AddNotesEvent;
import com.renreria.mate.event.ChangeAnimationEvent;
import com.renreria.mate.event.ExportDialogEvent;
import com.renreria.mate.event.ExportErrorEvent;
import com.renreria.mate.event.MigrationCompletedEvent;
import com.renreria.mate.event.MoveAnimationFinishedEvent;
import com.renreria.mate.event.SelectionItemEvent;
import com.renreria.mate.event.ShadowsMigratedEvent;
import com.renreria.mate.event.SparkErrorEvent;
import com.renreria.mate.event.SparkNoteTransferCompletedEvent;
import com.renreria.mate.event.SparkNoteTransferProgressEvent;
import com.renreria.mate.event.SparkSetup;
import com.renreria.mate.event.SparkStopServiceActionEvent;
import com.renreria.mate.event.TagRemovedEvent;
import com.renreria.mate.event.TagUpdatedEvent;
import com.renreria.mate.event.cloud.CloudLoginSuccessfulEvent;
import com.renreria.mate.event.cloud.CloudLogoutEvent;
import com.renreria.mate.event.cloud.SyncStatusEvent;
import com.renreria.mate.event.livemode.LiveModeStatusEvent;
import com.renreria.mate.listener.BaseToolbarControllerListener;
import com.renreria.mate.listener.LibraryControllerListener;
import com.renreria.mate.listener.SyncNotesListener;
import com.renreria.mate.model.InkspaceTag;
import com.renreria.mate.permissions.PermissionHandler;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.PathResolver;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.persistence.SQLPersistenceManager;
import com.renreria.mate.util.ExportUtils;
import com.renreria.mate.util.NoteUtils;
import com.renreria.mate.util.RightsUtils;
import com.renreria.mate.util.SparkItemAnimator;
import com.renreria.mate.util.TagUtils;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.LibraryView;
import com.renreria.mate.view.library.GridLayoutHelper;
import com.renreria.mate.view.library.ImageGenerator;
import com.renreria.mate.view.library.SpaceItemDecoration;
import com.renreria.nimbus.authentication.NimbusAuthenticator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

/**
 * Controller for the library screen. It is also the click listener for toolbar and menu items, the
 * delegate for tag dialog callbacks, and the dismiss listener for the delete dialog.
 */
public class LibraryController extends BaseDialogController implements View.OnClickListener, TagManagerAdapter.TagManagerClickDelegate, TagDialogClickDelegate, DialogInterface.OnDismissListener {

    public static final int WHATS_NEW_RESULT = 3;
    public static final int DATA_MIGRATION_REQUESTED_RESULT = 4;

    private static final String TAG = LibraryController.class.getSimpleName();

    private static final boolean DEBUG = false;
    /**
     * Pinch thresholds for switching layouts. A scale factor below 0.7 switches the large grid to
     * the small one, and a factor above 1.4 switches the small grid back to large.
     */
    private static final float SCALE_FACTOR_BOTTOM_THRESHOLD = 0.7f;
    private static final float SCALE_FACTOR_UPPER_THRESHOLD = 1.4f;

    /**
     * Change-animation duration, in milliseconds, that the rotation timer restores on the item
     * animator once rotations have settled.
     */
    private static final long CHANGE_ANIMATION_DURATION = 250;

    /**
     * Action to run after a successful cloud login; onEvent(CloudLoginSuccessfulEvent) reads it
     * and then resets it to 0. Both 0 and DO_NOTHING fall to that handler's default branch, so
     * they trigger nothing.
     */
    private static final int POST_LOGIN_ACTION_GO_TO_SETTINGS = 1;
    private static final int POST_LOGIN_ACTION_EXPORT_AS_TEXT = 2;
    private static final int POST_LOGIN_ACTION_DO_NOTHING = 3;

    private final static String INTENT_CHOOSER_EXPORT_TYPE = "intent chooser export type";
    /**
     * Bundle keys written in saveState/saveSelections and read back in
     * restoreState/restoreSelectionStates.
     */
    private static final String SAVE_STATE_MULTISELECTION = "multiselection";
    private static final String SAVE_STATE_ACTIVE_TAG = "saveStateFilter";
    private static final String SAVE_STATE_FIRST_VISIBLE_ITEM = "first visible item";
    private static final String SAVE_STATE_PENDING_POST_LOGIN_ACTION = "postLoginAction";
    private static final String SAVE_STATE_DELETE_DIALOG = "is delete dialog shown";
    private static final String TEST_LOAD_MOCK_DATA = "load_mock_data";

    private final LibraryView libraryView;
    private final LibraryControllerListener listener;
    private final PermissionHandler permissionHandler;
    private final DevicePreferences devicePreferences;
    private final MergeController mergeController;
    private final boolean inTabletMode;

    private final CloudService cloudService;
    private final UserManager userManager;

    private ItemManipulator itemManipulator;

    private LibraryRecyclerViewAdapter adapter;

    private GridLayoutHelper gridLayoutHelper;

    private ContextMenuHelper contextMenuHelper;

    private MenuData<MenuItemData> menuData;

    /**
     * Number of selected items after a state restore; checkForSelectionOnResume uses it to
     * re-enable toolbar items.
     */
    private int selectedItemsCount;
    /**
     * Kept in the saved state so that onResume can show the delete confirmation again after the
     * activity is recreated.
     */
    private boolean isDeleteDialogShown;
    /**
     * Set when a configuration change closes an open context menu. The overflow dismiss listener
     * then reopens the menu through restoreMenu instead of resetting the menu code to 0.
     */
    private volatile boolean restoreContextMenu;
    private boolean promoDialogDisplayed;
    /**
     * Time, from SystemClock.elapsedRealtime, of the last click that went through the double-click
     * check in onClick.
     */
    private long lastClickTime;
    /**
     * Tag the notes are filtered by, or null when the whole library is shown. Several empty-layout
     * decisions are skipped while it is set.
     */
    private String activeTag = null;
    private ScaleGestureDetector scaleGestureDetector;

    /**
     * True between onScaleBegin and onScaleEnd, so that scroll handling is suppressed during a
     * pinch.
     */
    private boolean scaleInProgress = false;

    /**
     * Adapter position to scroll to after loading. -1 means no saved position, and the list then
     * scrolls to its last item.
     */
    private int positionToScrollTo = -1;
    /**
     * Pending timer that restores the change-animation duration after rotations. It is replaced
     * each time a rotation completes.
     */
    private CountDownTimer rotateTimer = null;

    private volatile boolean liveModeRequested = false;
    /**
     * True while a server migration waits for a sync to finish. The options button then shows the
     * migration-in-progress dialog, and the flag clears when a SYNCED status arrives.
     */
    private volatile boolean disableCloudForMigration;
    /**
     * Set by Spark transfer events and read by shouldManualSyncDialogBePostponed, so that the
     * manual-sync dialog is not shown during a note transfer.
     */
    private volatile boolean isNoteTransferInProgress;
    private volatile boolean isManualSyncDialogPostponed;

    /**
     * Export dialog received through ExportDialogEvent, kept so it can be dismissed on a
     * configuration change.
     */
    private Dialog exportDialog;

    private int postLoginAction;
    /**
     * Screen size in pixels, passed to GridLayoutHelper to compute span count, padding and
     * thumbnail size.
     */
    private int screenWidth;
    private int screenHeight;

    private FirebaseAnalyticsUtils firebaseAnalyticsUtils;

    /**
     * Resolves preferences, cloud services and the merge controller once. The view-dependent parts
     * (adapter, grid helper, gesture detection) are set up later, in initListeners.
     */
    public LibraryController(Context context, LibraryView libraryView, LibraryControllerListener libraryRecyclerViewControllerListener, PermissionHandler permissionHandler) {
        super(context);

        this.libraryView = libraryView;
        listener = libraryRecyclerViewControllerListener;
        this.permissionHandler = permissionHandler;
        devicePreferences = Preferences.getDevicePreferences(context);
        disableCloudForMigration = false;
        mergeController = new MergeController(getContext());
        inTabletMode = getResources().getBoolean(R.bool.isTablet);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // On tablets the real display size is used, which includes system decorations. Phones use
        // the usable height from the display metrics.
        if (inTabletMode) {
            Point size = new Point();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRealSize(size);
            screenHeight = size.y;
        } else {
            screenHeight = getResources().getDisplayMetrics().heightPixels;
        }

        cloudService = CloudServiceProvider.getCloudService(context);
        userManager = RenreriaCloudClient.getInstance(context).getUserManager();

        contextMenuHelper = new ContextMenuHelper(getContext());
        firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(context);
    }

    /**
     * Shows a startup dialog only on a fresh start (no saved state) and at most once per
     * controller instance. Returns true when the check ran, even if no dialog was needed.
     */
    public boolean showLibraryDialogIfNeeded(boolean hasSavedState) {
        if (!hasSavedState && !promoDialogDisplayed) {
            showLibraryDialogIfNeeded();
            promoDialogDisplayed = true;
            return true;
        }
        return false;
    }

    /**
     * Decides which migration to run at startup. A pending local migration wins: it shows the
     * progress view and migrates. Otherwise a pending server migration blocks cloud options and
     * starts a sync, which onEventMainThread(SyncStatusEvent) later completes. With neither
     * pending, it falls back to the shadow-migration check.
     */
    public void migrateDataIfNeeded() {
        boolean needLocalMigration = appPreferences.isLocalMigrationNeeded();
        boolean needServerMigration = appPreferences.isServerMigrationNeeded();

        if (needLocalMigration || needServerMigration) {
            // Clears the persisted shadow-migration flag, so a later launch that reaches
            // checkForShadowMigration does not also run a shadow migration.
            appPreferences.setShadowMigrationNeeded(false);

            if (needLocalMigration) {
                showProgressIndicator(true);
                migrateData();
            } else if (needServerMigration) {
                disableCloudForMigration = true;
                cloudManager.tryToSync();
            }
        } else {
            checkForShadowMigration();
        }
    }

    @Override
    public void onManagerTagClicked(@NonNull String clickedTag) {
        if (activeTag == null || !activeTag.equals(clickedTag)) {
            libraryView.showNoMatchView(false);
            initTagManagerToolbar(clickedTag);
            setActiveTag(clickedTag);
            filterNotes(clickedTag);
            firebaseAnalyticsUtils.makeFilterByTagAnalyticsEvent("TagManager");
            // An empty filtered result must not look like an empty library, so the empty layout
            // and sticky header are hidden instead.
            if (adapter.getItemCount() == 0) {
                hideEmptyLayout();
            }
        }
    }

    /**
     * Swaps the tag toolbar back to the main toolbar. The main layout is inflated both on
     * animation end and on cancel, so the toolbar is rebuilt even if the removal animation is
     * interrupted.
     */
    public void onReturnedFromTagManager() {
        libraryView.showNoMatchView(false);
        libraryView.removeAllToolbarViews(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                listener.initToolbarMenu(libraryView.getToolbar(), R.layout.toolbar_layout_main);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                listener.initToolbarMenu(libraryView.getToolbar(), R.layout.toolbar_layout_main);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void setActiveTag(@Nullable String tag) {
        activeTag = tag;
    }

    /**
     * Filtering happens inside the NotesCollection that initRecyclerView bound to the adapter, so
     * the adapter receives the filtered items from there.
     */
    private void filterNotes(String filterTag) {
        NotesCollection notesCollection = databaseManager.getNotesCollection();
        notesCollection.filterByTag(filterTag);
    }

    @Override
    public void applyTag(@NotNull String tag) {
        List<Integer> selectedNotes = itemManipulator.getSelectedPositions();
        CloudTransactionListener<List<Note>> listener = getTagApplyRemoveListener(true);
        databaseManager.applyTagToNotes(tag, selectedNotes, listener);
        firebaseAnalyticsUtils.makeAddTagAnalyticsEvent("Library", selectedNotes.size());
    }

    @Override
    public void removeTag(@NotNull String tag) {
        List<Integer> selectedNotes = itemManipulator.getSelectedPositions();
        CloudTransactionListener<List<Note>> listener = getTagApplyRemoveListener(false);
        databaseManager.deleteTagFromNotes(tag, selectedNotes, listener);
        firebaseAnalyticsUtils.makeRemoveTagAnalyticsEvent("Library");
    }

    /**
     * Clears the current toolbar views with their animation, then inflates the tag toolbar, again
     * on either end or cancel.
     */
    private void initTagManagerToolbar(@NonNull String filterTag) {
        libraryView.removeAllToolbarViews(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                createTagManagerToolbar(filterTag);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                createTagManagerToolbar(filterTag);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Inflates the tag toolbar directly into the toolbar (attachToRoot is true) and shows the
     * filter tag's name. Tapping it clears the filter and goes back to the tag manager.
     */
    private void createTagManagerToolbar(@NonNull String filterTag) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

		layoutInflater.inflate(R.layout.tag_manager_toolbar, libraryView.getToolbar(),
                true);
        View tagToolbarView = libraryView.findViewById(R.id.tag_manager_toolbar);

        TextView tagToolbarText = (TextView) tagToolbarView.findViewById(R.id.tag_toolbar_text);
        tagToolbarText.setText(filterTag);
        tagToolbarView.setOnClickListener((view) -> handleOnTagManagerFragmentPressed());
    }

    /**
     * Clears the filter in the collection and the activeTag field together, so the adapter and
     * this controller agree that no tag is active before the tag manager opens.
     */
    public void handleOnTagManagerFragmentPressed() {
        NotesCollection notesCollection = databaseManager.getNotesCollection();
        notesCollection.clearFilter();
        setActiveTag(null);
        listener.showTagManagerScreen();
    }

    /**
     * Builds the callback for applying or removing a tag. It shows a long, horizontally centred
     * snackbar only on success; a failed transaction shows nothing.
     */
    private CloudTransactionListener<List<Note>> getTagApplyRemoveListener(boolean isApply) {
        return (result, success) -> {
            if (success) {
                String message = isApply ? (String) libraryView.getResources().getText(R.string.tag_manager_applied_text) : (String) libraryView.getResources().getText(R.string.tag_manager_removed_text);
                SnackbarBuilder builder = new SnackbarBuilder(libraryView);
                builder.setText(message).setDuration(Snackbar.LENGTH_LONG);
                Snackbar snackBar = builder.build();
                TextView textView = (TextView) snackBar.getView().findViewById(R.id.snackbar_text);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                snackBar.show();
            }
        };
    }

    /**
     * Without a logged-in user, the shadow flag is cleared and sync follows the account
     * preference. With a user and the flag set, the progress view is shown and the database is
     * updated; onShadowMigrationCompleted then hides the progress view and restores sync.
     */
    private void checkForShadowMigration() {
        boolean hasActiveUser = userManager.hasActiveUser();

        if (!hasActiveUser) {
            appPreferences.setShadowMigrationNeeded(false);
            boolean cloudSyncEnabled = Preferences.getInkspaceAccountPreferences(getContext()).getCloudSyncEnabled();
            cloudManager.setSyncEnabled(cloudSyncEnabled);
        } else {
			boolean needShadowMigration = appPreferences.isShadowMigrationNeeded();
            if (needShadowMigration) {
                showProgressIndicator(true);
                cloudManager.updateDatabase();
            } else {
                boolean cloudSyncEnabled = Preferences.getInkspaceAccountPreferences(getContext()).getCloudSyncEnabled();
                cloudManager.setSyncEnabled(cloudSyncEnabled);
            }
        }
    }

    /**
     * Only when a user is logged in, the user manager is told about the relaunch and any sticky
     * AddNotesEvent is dropped, so subscribers registering later do not receive it.
     */
    public void notifyAppRelaunch() {
        if (userManager.hasActiveUser()) {
            userManager.onApplicationRelaunched();
            appEventBus.removeStickyEvent(AddNotesEvent.class);
        }
    }

    /**
     * Picks at most one startup dialog per launch, in priority order: what's-new promo,
     * what's-new, LED tips, then the two promos. For example, when LED tips and the accessories
     * promo are both due, only LED tips is shown this launch. Nothing is shown while a local
     * migration is pending.
     */
    private void showLibraryDialogIfNeeded() {
        if (!appPreferences.isLocalMigrationNeeded()) {
            boolean displayWhatsNew = appPreferences.shouldDisplayWhatsNew();
            boolean displayLedTips = appPreferences.shouldDisplayLedTips();
            boolean displayAccessoriesPromo = appPreferences.shouldDisplayAccessoriesPromo();
            boolean displayBambooPaperPromo = appPreferences.shouldDisplayBambooPaperPromo();
            boolean shouldDisplayWhatsNewPromo = appPreferences.shouldDisplayWhatsNewPromo();
            DialogType type = null;

            if (shouldDisplayWhatsNewPromo) {
                type = DialogType.WHATS_NEW_PROMO;
            } else if (displayWhatsNew) {
                cloudManager.setSyncEnabled(false);
                type = DialogType.WHATS_NEW;
                appPreferences.setShowWhatsNewPromo();

            } else if (displayLedTips) {
                type = DialogType.LED_TIPS;
            } else if (displayBambooPaperPromo) {
                type = DialogType.BAMBOO_PAPER_PROMO;
            } else if (displayAccessoriesPromo) {
                type = DialogType.ACCESSORIES_PROMO;
            }

            if (type != null) {
                final DialogType finalType = type;
                // Waits for the next global layout, so the dialog is requested once the library
                // view has been laid out. The listener removes itself, so this runs only once.
                libraryView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        libraryView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Marks the chosen dialog as displayed before requesting it, so it is not
                        // offered again on the next launch.
                        switch (finalType) {
                            case LED_TIPS:
                                appPreferences.setLedTipsDisplayed();
                                break;
                            case ACCESSORIES_PROMO:
                                appPreferences.setAccessoriesPromoDisplayed();
                                break;
                            case BAMBOO_PAPER_PROMO:
                                appPreferences.setBambooPaperPromoDisplayed();
                                break;
                            case WHATS_NEW_PROMO:
                                appPreferences.setShowWhatsNewPromo();
                                break;
                            default:
                                break;
                        }

                        listener.onLibraryDialogRequest(finalType);
                    }
                });
            } else {
                // No dialog was due, so what's-new is marked as displayed.
                appPreferences.setWhatsNewDisplayed();
            }
        }
    }

    /**
     * Initializes gesture detectors, adapter and layout managers and setting observers and listeners, adds them
     * to a RecyclerView
     *
     * @param itemClickHelper handles item clicks and selections in the library
     */
    public void initListeners(ItemManipulator itemClickHelper) {
        itemManipulator = itemClickHelper;

        initGestureDetection();

        initRecyclerView();
    }

    /**
     * Quick scale is turned off on API 19 and later, so a double-tap-and-drag does not count as a
     * pinch and switch layouts.
     */
    private void initGestureDetection() {
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new LibraryGestureDetector());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            scaleGestureDetector.setQuickScaleEnabled(false);
        }
    }

    /**
     * Builds the grid from the saved thumbnail size and the current orientation. The layout
     * manager is created with one span and then given the helper's span count. The RecyclerView's
     * side margin is the dimension minus the item padding; for example, a margin of 16 px with
     * padding 4 gives a margin of 12 px.
     */
    private void initRecyclerView() {
        int orientation = getResources().getConfiguration().orientation;
        int size = appPreferences.getLibraryThumbnailSize();
        gridLayoutHelper = new GridLayoutHelper(getContext(), screenWidth, screenHeight);
        gridLayoutHelper.setOrientation(orientation);
        gridLayoutHelper.setGridStrategy(size);
        int padding = gridLayoutHelper.getPadding();
		int spanCount = gridLayoutHelper.getSpanCount();

        LibraryLayoutManager layoutManager = new LibraryLayoutManager(getContext(), 1, 1, false);
        layoutManager.setSpanSizeLookup(getSpanSizeLookup());
        layoutManager.setSpanCount(spanCount);

        int childSize = gridLayoutHelper.getChildSize();
        adapter = new LibraryRecyclerViewAdapter(getContext());
        adapter.setPreviewViewSize(childSize);
        adapter.setItemClickHelper(itemManipulator);
        adapter.setHasStableIds(true);

        // Binds the notes collection to this adapter; filterNotes and the tag operations rely on
        // this link.
        databaseManager.createNotesCollection(adapter);

        int gridSideMargin = getResources().getDimensionPixelSize(R.dimen.library_grid_side_margin);
        FrameLayout.LayoutParams layoutParams = libraryView.getRecyclerViewLayoutParams();
        layoutParams.setMargins(gridSideMargin - padding, 0, gridSideMargin - padding, 0);
        libraryView.setRecyclerViewLayoutParams(layoutParams);

        libraryView.setStickyHeader();
        libraryView.setLibraryRecyclerViewLayoutManager(layoutManager);
        libraryView.setLibraryRecyclerViewItemDecorator(new SpaceItemDecoration(adapter, spanCount, padding));
        libraryView.setLibraryRecyclerViewItemAnimator(new SparkItemAnimator());
        libraryView.setLibraryRecyclerViewAdapter(adapter);
        // The observer keeps the empty layout, overflow items and scroll position in step with
        // adapter changes.
        libraryView.registerRecyclerViewAdapterObservable(getAdapterObserver());
        libraryView.getLibraryRecyclerView().setScaleGestureDetector(scaleGestureDetector);

        // Before Lollipop, the overscroll edge effect gets the library colour explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            libraryView.setEdgeEffectColor(R.color.edge_effect_fill_library);
        }

        listener.initToolbarMenu(libraryView.getToolbar(), R.layout.toolbar_layout_main);
        shouldShowEmptyLayout();
    }

    /**
     * Reapplies a grid strategy (1 small, 2 large) after a pinch or a rotation. It recomputes
     * margins, the item decoration, the preview size and the span count, then calls
     * notifyDataSetChanged so every visible cell is bound again at the new size.
     */
    private void updateHelper(int gridStrategy) {
        gridLayoutHelper.setGridStrategy(gridStrategy);
        int sideMargin = getResources().getDimensionPixelSize(R.dimen.library_grid_side_margin);
        int padding = gridLayoutHelper.getPadding();
		int spanCount = gridLayoutHelper.getSpanCount();

        FrameLayout.LayoutParams layoutParams = libraryView.getRecyclerViewLayoutParams();
        layoutParams.setMargins(sideMargin - padding, 0, sideMargin - padding, 0);

        libraryView.setLibraryRecyclerViewItemDecorator(new SpaceItemDecoration(adapter, spanCount, padding));
        libraryView.setRecyclerViewLayoutParams(layoutParams);

        int childSize = gridLayoutHelper.getChildSize();
        adapter.setPreviewViewSize(childSize);

        libraryView.setSpanCount(spanCount);
        adapter.notifyDataSetChanged();
    }

    /**
     * Header rows span a full row and notes take one span. The span count is read on every call,
     * so the lookup follows updateHelper; for example, with 3 spans a header takes 3 and a note 1.
     */
    private GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int itemPosition) {
                return adapter.isItemHeader(itemPosition) ? gridLayoutHelper.getSpanCount() : 1;
            }
        };
    }

    /**
     * Watches adapter changes to refresh the empty layout and the overflow item states, and to
     * restore the scroll position after a full reload.
     */
    private RecyclerView.AdapterDataObserver getAdapterObserver() {
        RecyclerView.AdapterDataObserver adapterDataObserver;

        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                shouldShowEmptyLayout();
            }

            @Override
            public void onItemRangeRemoved(int startPosition, int removedItemCount) {
                super.onItemRangeRemoved(startPosition, removedItemCount);

                shouldShowEmptyLayout();
                enableOverflowItems();
            }

            @Override
            public void onItemRangeInserted(int startPosition, int insertedItemCount) {
                super.onItemRangeInserted(startPosition, insertedItemCount);

                enableOverflowItems();

                // An insert starting at 0 that covers every item is treated as a full load, so the
                // saved position is restored. With no saved position (-1) and 40 items, the list
                // scrolls to position 39.
                if (startPosition == 0 && insertedItemCount == adapter.getItemCount()) {
                    positionToScrollTo = appPreferences.getKeyLibraryVisiblePosition();
                    libraryView.scrollToPosition(positionToScrollTo == -1 ? adapter.getItemCount() - 1 : positionToScrollTo);
                }


                // When a tag filter is active, an insert of zero items means the filter matched
                // nothing, so the no-match view is shown instead of the empty-library layout.
                if (activeTag == null) {
                    shouldShowEmptyLayout();
                } else {
                    libraryView.showNoMatchView(insertedItemCount == 0);
                }
            }
        };
        return adapterDataObserver;
    }

    /**
     * Always hides the progress view. Only without a tag filter does it show either the empty
     * layout or the sticky header, depending on whether the adapter has items.
     */
    private void shouldShowEmptyLayout() {
        hideProgressIndicator();

        if (activeTag == null) {
            libraryView.getEmptyLayout().setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            libraryView.getLibraryRecyclerView().setStickyHeaderVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
            libraryView.setCreateNoteListener(this);
        }
    }

    private void hideEmptyLayout() {
        libraryView.getEmptyLayout().setVisibility(View.GONE);
        libraryView.getLibraryRecyclerView().setStickyHeaderVisibility(View.GONE);
    }

    /**
     * Configures the toolbar that was just inflated. In selection mode it restores any open menu
     * and disables the context items until updateToolbar enables them. In normal mode it sets the
     * sync icon, hides premium features for users without the text-search right, and shows the
     * live-mode button.
     */
    public void initToolbarMenu() {
        libraryView.setToolbarItemsListener(this);

        if (libraryView.getSelectedItemsTextView() != null) {
            libraryView.getSelectedItemsTextView().setVisibility(inTabletMode ? View.VISIBLE : View.GONE);
        }

        if (itemManipulator.isSelectionMode()) {
            restoreMenu();
            libraryView.enableContextMenuItems(false);
            if (!inkSpacePreferences.hasRightCollaboration()) {
                libraryView.hidePremiumFeatures(true);
            }
        } else {
            SyncStatusEvent syncStatusEvent = appEventBus.getStickyEvent(SyncStatusEvent.class);

            boolean isMigratingData = false;

            if (!isMigratingData) {
                // When no sticky sync event is available, the icon falls back to SYNC_DISABLED for
                // a logged-in user and LOGGED_OUT otherwise.
                SyncStatusEvent.CloudServiceStatus syncStatus = userManager.getActiveUser() != null ? SyncStatusEvent.CloudServiceStatus.SYNC_DISABLED : SyncStatusEvent.CloudServiceStatus.LOGGED_OUT;
                libraryView.changeSyncStatusIcon(syncStatusEvent != null ? syncStatusEvent.syncStatus : syncStatus);
            } else {
                libraryView.changeSyncStatusIcon(SyncStatusEvent.CloudServiceStatus.SYNC_DISABLED);
            }

            if (userManager.hasActiveUser()) {
                RenreriaUser user = userManager.getActiveUser();
                if (!user.hasRight(RenreriaUser.Right.SEARCH_TEXT)) {
                    libraryView.hidePremiumFeatures(false);
                }
            }

            libraryView.updateLiveModeButton(devicePreferences.supportLiveMode() && inTabletMode);
        }

        // The tag manager and text search appear only for a logged-in user once the initial
        // download and preview image generation have finished.
        boolean isImageGenerationInProgress = inkSpacePreferences.isInitDownload() || ImageGenerator.isImageGenerationInProgress();
        if (!isImageGenerationInProgress && NimbusAuthenticator.INSTANCE.getHasLoggedUser()) {
            libraryView.showTagManager(true);
            libraryView.showTextSearch(true);
        }

        // Restores the selection count text on a freshly inflated toolbar.
        if (itemManipulator.getSelectedPositionsCount() != 0) {
            String numberText = libraryView.getContext().getString(R.string.library_toolbar_selection_text, itemManipulator.getSelectedPositionsCount());
            libraryView.getSelectedItemsTextView().setText(numberText);
        }
    }

    /**
     * Shows a hint menu anchored to v. Its bounds are the library view, with the right edge moved
     * to v's left edge plus the overflow padding.
     */
    private void showToast(@ArrayRes int menu, View v) {
        contextMenuHelper = new ContextMenuHelper(getContext());
        MenuData<MenuItemData> data = ListMenuFactory.getMenuData(getContext(), menu);
        Rect bounds = new Rect(libraryView.getLeft(), libraryView.getTop(), libraryView.getRight(), libraryView.getBottom());
        bounds.right = v.getLeft() + getResources().getDimensionPixelSize(R.dimen.overflow_menu_side_padding);
        contextMenuHelper.showMenu(v, bounds, data, R.style.ContextMenu_Hint);
    }

    /**
     * Switches between the selection toolbar and the main toolbar. Selection mode is set before
     * the animation, and the new toolbar layout is inflated once the old views are removed,
     * whether that animation ends or is cancelled. Entering selection mode may also show the
     * first-time hint.
     */
    private void showToolbarMenu(final boolean isContext) {
        libraryView.getLibraryRecyclerView().setOnLayoutChange(true);

        itemManipulator.setSelectionMode(isContext);

        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                LibraryController.this.listener.initToolbarMenu(libraryView.getToolbar(), isContext ? R.layout.toolbar_action_mode : R.layout.toolbar_layout_main);
                if (isContext) {
                    showCombineDialog();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                LibraryController.this.listener.initToolbarMenu(libraryView.getToolbar(), isContext ? R.layout.toolbar_action_mode : R.layout.toolbar_layout_main);
                if (isContext) {
                    showCombineDialog();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };

        libraryView.removeAllToolbarViews(listener);
    }

    /**
     * Shows the selection hint only the first time selection mode is entered. It waits for the
     * overflow button's pre-draw so the button has its position. Returning false skips that one
     * frame, and the flag stops the hint from appearing again.
     */
    private void showCombineDialog() {
        if (appPreferences.getFirstTimeInLibrarySelectionMode()) {
            libraryView.getOverflowButton().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    libraryView.getOverflowButton().getViewTreeObserver().removeOnPreDrawListener(this);
                    showToast(R.array.context_menu_library_selection_hint, libraryView.getOverflowButton());
                    appPreferences.setFirstTimeInLibrarySelectionMode(false);
                    return false;
                }
            });
        }
    }

    @Override
    protected BaseToolbarControllerListener getToolbarControllerListener() {
        return listener;
    }

    @Override
    protected void dismissSelection() {
        super.dismissSelection();
        onCloseClicked();
    }

    @Override
    protected PermissionHandler getPermissionHandler() {
        return permissionHandler;
    }

    /**
     * Loads the full note for each selected position and sorts the list with the notes comparator,
     * so the result does not depend on the order of selection.
     */
    @Override
    protected List<Note> getSelectedNotes() {
        ArrayList<Note> selectedItems = new ArrayList<>();

        for (Integer position : itemManipulator.getSelectedPositions()) {
            Note note = adapter.getItemForPosition(position).getNote();
            selectedItems.add(databaseManager.loadFullNote(note));
        }

        Collections.sort(selectedItems, NoteUtils.getNotesComparator());
        return selectedItems;
    }

    @Override
    public void onClick(View view) {
        // A click goes through when a menu is open (code not 0) or when it is not within 500 ms of
        // the previous checked click. When a menu is open, isDoubleClick is not evaluated, so
        // lastClickTime is left unchanged.
        boolean isDoubleClicked = getMenuShown() != 0 || !isDoubleClick();

        if(isDoubleClicked) {
            int id = view.getId();
            // Share clicks are handled by the base class first; the switch only runs for other
            // ids.
            if (!handleShareClick(id)) {
                switch (id) {
                    case R.id.btn_create_note:
                        // With a paired device, the button adds a note, or opens the first-note
                        // dialog if the library is empty. Without a paired device, it opens device
                        // settings instead.
                        if (devicePreferences.hasPairedDevice() && adapter.getItemCount() > 0) {
                            listener.addNewNote();
                        } else if (devicePreferences.hasPairedDevice()) {
                            listener.onLibraryDialogRequest(DialogType.CREATE_FIRST_NOTE);
                        } else {
                            listener.onDeviceSettingsRequested(false);
                        }
                        return;

                    case R.id.btn_search:
                        listener.startTextSearchActivity(false);
                        break;

                    case R.id.btn_tag_manager:
                        // Ignored during the initial download. With a selection, the tag dialog
                        // for those notes opens; otherwise the tag manager screen opens.
                        boolean isImageGenerationInProgress = inkSpacePreferences.isInitDownload();
                        if (!isImageGenerationInProgress) {
                            List<Integer> selectedItemsPosition = itemManipulator.getSelectedPositions();
                            if (selectedItemsPosition.size() > 0) {
                                showTagDialog(selectedItemsPosition);
                            } else {
                                listener.showTagManagerScreen();
                            }
                        }
                        break;

                    case R.id.btn_inkspace_sync_debug:
                        cloudManager.tryToSync();
                        return;

                    case R.id.btn_device_state:
                        listener.onDeviceSettingsRequested(devicePreferences.hasPairedDevice());
                        break;

                    case R.id.btn_inkspace_options:
                        // Without a logged-in user, the controller asks for login and remembers to
                        // open settings once the login succeeds.
                        if (NimbusAuthenticator.INSTANCE.getHasLoggedUser()) {
                            if (disableCloudForMigration) {
                                displayMigrationDialog(DialogType.DATA_MIGRATION_IN_PROGRESS);
                            } else {
                                listener.onInkSpaceSettingsRequested();
                            }
                        } else {
                            postLoginAction = POST_LOGIN_ACTION_GO_TO_SETTINGS;
                            listener.onInkSpaceLoginRequested();
                        }
                        return;

                    case R.id.btn_overflow:
                        createOverflowMenu();
                        break;

                    case R.id.btn_share:
                       createOverflowExportMenu();
                        return;

                    case R.id.btn_live_mode:
                        listener.onLiveModeRequested();
                        break;

                    case R.id.btn_close:
                        onCloseClicked();
                        break;

                    case R.id.library_selection_overflow_menu_select_all:
                        onSelectAllClicked();
                        break;

                    case R.id.library_selection_overflow_menu_merge:
                        onMergeClicked();
                        break;

                    case R.id.btn_rotate:
                        onRotateClicked();
                        break;

                    case R.id.btn_delete:
                        onDeleteClicked();
                        break;

                    // Starts a new, empty selection and switches to the selection toolbar.
                    case R.id.library_overflow_menu_select:
                        itemManipulator.clearSelection();
                        showToolbarMenu(true);
                        break;

                    case R.id.library_overflow_menu_settings:
                        listener.onSettingsSelected();
                        break;

                    case R.id.library_overflow_menu_tutorials:
                        Uri uri = Uri.parse(getResources().getString(R.string.tutorials_url));
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(getContext(), uri);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Collects the tags of the selected notes. On tablets it shows an anchored dialog under the
     * tag button and records menu code 3, so restoreMenu can reopen it; on phones it shows a
     * bottom sheet.
     */
    private void showTagDialog(List<Integer> selectedNotes) {
        final List<Note> selectedNotesCopy = new ArrayList<Note>() {{
            for (int position : selectedNotes) {
                add(adapter.getItemForPosition(position).getNote());
            }
        }};
        List<InkspaceTag> tags = TagUtils.extractTags(selectedNotesCopy);

        boolean isTablet = getContext().getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            View anchor = libraryView.findViewById(R.id.btn_tag_manager);
            AnchoredDialog anchoredDialog = TagManagerDialogBuilder.buildAnchoredDialog(getContext(), tags, selectedNotes.size(), this);
            contextMenuHelper.setAnchoredDialog(anchoredDialog);
            setMenuShown(3);
            anchoredDialog.show(anchor);
        } else {
            BottomSheetDialog bottomSheetDialog = TagManagerDialogBuilder.buildBottomSheetDialog(getContext(), tags, selectedNotes.size(), this);

            bottomSheetDialog.show();
        }
    }

    /**
     * Compares against the previous call and then stores the current time. For example, calls at
     * 1000 ms and 1300 ms differ by 300, which is below 500, so the second call counts as a double
     * click.
     */
    private boolean isDoubleClick() {
        boolean isDouble = SystemClock.elapsedRealtime() - lastClickTime < 500;
        lastClickTime = SystemClock.elapsedRealtime();
        return isDouble;
    }

    private void onSelectAllClicked() {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            if (type != 0) {
            }
        }
    }

    /**
     * Notes can be merged only when they have the same orientation and the same width and height
     * in dp.
     */
    private boolean areMergeable(Note dragged, Note target) {
        return dragged.getOrientation() == target.getOrientation() &&
                dragged.getHeightDP() == target.getHeightDP() &&
                dragged.getWidthDP() == target.getWidthDP();
    }

    /**
     * Sorts the selected positions ascending and uses the note at the lowest position as the merge
     * target. For example, a selection of [7, 2, 5] becomes [2, 5, 7], and the note at 2 is the
     * target. Every selected note is checked against it, and a single mismatch shows the error
     * dialog and stops the merge.
     */
    private void onMergeClicked() {
        List<Integer> notesSelected = itemManipulator.getSelectedPositions();
        Collections.sort(notesSelected);

        int anchorPos = notesSelected.get(0);
        Note targetNote = adapter.getItemForPosition(anchorPos).getNote();

        // Check if it is possible to merge all the selected notes --> Same size and orientation
        for (int noteToMergePos : notesSelected) {
            Note draggedNote = adapter.getItemForPosition(noteToMergePos).getNote();
            if (!areMergeable(targetNote, draggedNote)) {
                showMergeErrorDialog();
                return;
            }
        }
        int targetNoteListPosition = notesSelected.get(0);
        mergeController.mergeNotes(notesSelected, targetNoteListPosition);
        firebaseAnalyticsUtils.makeCombinePagesAnalyticsEvent("Library", notesSelected.size());
    }

    /**
     * Typed as COMBINE_NOT_ALLOWED so that onShouldShowDialog can rebuild this dialog when asked
     * to show it again.
     */
    private void showMergeErrorDialog() {
        new CustomDialog.Builder(getContext())
                .setNegativeButtonClickListener(null)
                .setTitleText(R.string.library_merge_not_allowed_dialog_title)
                .setDescriptionText(R.string.library_merge_not_allowed_dialog_description)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .setCancelable(false)
                .setTypeOfDialog(CustomDialog.TypeOfDialog.COMBINE_NOT_ALLOWED)
                .build()
                .show();
    }

    /**
     * Leaves selection mode: restores the main toolbar, clears the selection and resets the count
     * text.
     */
    public void onCloseClicked() {
        showToolbarMenu(false);
        itemManipulator.clearSelection();
        libraryView.resetSelectedItemsTextView();
    }

    /**
     * In selection mode, items are enabled when at least one note is selected; otherwise, when the
     * library has any notes. Settings and tutorials keep their own state. Afterwards, select is
     * turned off for an empty library, merge is turned off when exactly one note is selected, and
     * select-all is always on. For example, in selection mode with one selected note every item is
     * enabled except merge.
     */
    private void enableOverflowItems() {
        if (menuData != null) {
            int itemCount = menuData.getItemCount();
            int selectionCount = itemManipulator.getSelectedPositionsCount();
            boolean enabled = itemManipulator.isSelectionMode() ? selectionCount > 0 : adapter.getItemCount() > 0;
            for (int i = 0; i < itemCount; i++) {
                MenuItemData item = menuData.getDataAt(i);
                if (item.viewId != R.id.library_overflow_menu_settings && item.viewId != R.id.library_overflow_menu_tutorials) {
                    boolean itemEnabled = enabled;
                    item.enabled = itemEnabled;
                }
                if (enabled && item.viewId == R.id.library_overflow_menu_select && adapter.getItemCount() == 0) {
                    boolean itemEnabled = false;
                    item.enabled = itemEnabled;
                } else if (enabled && item.viewId == R.id.library_selection_overflow_menu_merge && selectionCount == 1) {
                    boolean itemEnabled = false;
                    item.enabled = itemEnabled;
                } else if (item.viewId == R.id.library_selection_overflow_menu_select_all) {
                    item.enabled = true;
                }
            }
        }
    }

    /**
     * Marks every item of the current menu as enabled.
     */
    private void enableOverflowShareItems() {
        if (menuData != null) {
            int itemCount = menuData.getItemCount();

            for (int i = 0; i < itemCount; i++) {
                MenuItemData item = menuData.getDataAt(i);
                item.enabled = true;
            }
        }
    }

    /**
     * Builds the overflow menu from the selection array or the normal array, depending on
     * selection mode. It sets the item states and records menu code 1 so the menu can be restored
     * after a rotation.
     */
    private void createOverflowMenu() {
        contextMenuHelper = new ContextMenuHelper(getContext());

        menuData = ListMenuFactory.getMenuData(getContext(), itemManipulator.isSelectionMode() ? R.array.context_menu_library_selection : R.array.context_menu_library);
        enableOverflowItems();

        contextMenuHelper.setOnClickListener(this);
        contextMenuHelper.setOnDismissListener(getOnOverFlowDismissListener());
        contextMenuHelper.showMenu(libraryView.getOverflowButton(), menuData, R.style.ContextMenu_OverFlow);
        setMenuShown(1);

    }

    /**
     * Builds the export menu and applies the user's rights for the SVG, text and document entries,
     * then records menu code 2.
     */
    private void createOverflowExportMenu() {
        contextMenuHelper = new ContextMenuHelper(getContext());
        menuData = ListMenuFactory.getMenuData(getContext(), R.array.context_menu_export_premium);
        RightsUtils.handleUserRights(getContext(), menuData, RenreriaUser.Right.EXPORT_AS_SVG, R.id.library_overflow_menu_export_as_svg);
        RightsUtils.handleUserRights(getContext(), menuData, RenreriaUser.Right.INK_TO_PLAIN_TEXT, R.id.library_overflow_menu_export_as_text);
        RightsUtils.handleUserRights(getContext(), menuData, RenreriaUser.Right.INK_TO_DOC, R.id.library_overflow_menu_export_as_doc);
        enableOverflowShareItems();

        contextMenuHelper.setOnClickListener(this);
        contextMenuHelper.setOnDismissListener(getOnOverFlowDismissListener());
        contextMenuHelper.showMenu(libraryView.getOverFlowShareButton(), menuData, R.style.ContextMenu_OverFlow);
        setMenuShown(2);
    }

    public boolean isContextMenu() {
        return itemManipulator.isSelectionMode();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int gridSize = adapter.isSmallLayout() ? 1 : 2;
        gridLayoutHelper.setOrientation(newConfig.orientation);
        updateHelper(gridSize);

        if (contextMenuHelper != null && contextMenuHelper.isContextMenuDialogShowing()) {
            contextMenuHelper.dismissContextMenuDialog();
            restoreContextMenu = true;
        }

        dismissExportDialog();

        ExportUtils.showExportDialogOnOrientationChange(getContext(), exportType);
    }

    @Override
    public void saveState(Bundle outState) {
        saveSelections(outState);

        positionToScrollTo = libraryView.getLibraryRecyclerView().getFirstVisiblePosition();

        appPreferences.setKeyLibraryVisiblePosition(positionToScrollTo);

        outState.putString(INTENT_CHOOSER_EXPORT_TYPE, exportType);
        outState.putString(SAVE_STATE_ACTIVE_TAG, activeTag);
        outState.putInt(SAVE_STATE_FIRST_VISIBLE_ITEM, positionToScrollTo);
        outState.putInt(SAVE_STATE_PENDING_POST_LOGIN_ACTION, postLoginAction);
        outState.putBoolean(SAVE_STATE_DELETE_DIALOG, isDeleteDialogShown);

        saveDialogState(outState);
        contextMenuHelper.dismissContextMenuDialog();
    }

    private void saveSelections(Bundle outState) {
        // Under the TEST_LOAD_MOCK_DATA key it stores whether the library had items, which
        // restoreSelectionStates uses to refresh the empty layout.
        outState.putBundle(SAVE_STATE_MULTISELECTION, itemManipulator.saveSelectionStates());
        outState.putBoolean(TEST_LOAD_MOCK_DATA, adapter.getItemCount() > 0);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        setActiveTag(savedInstanceState.getString(SAVE_STATE_ACTIVE_TAG, null));

        if (activeTag != null) {
            initTagManagerToolbar(activeTag);
        }

        restoreSelectionStates(savedInstanceState);

        positionToScrollTo = savedInstanceState.getInt(SAVE_STATE_FIRST_VISIBLE_ITEM, -1);

        restoreDialogState(savedInstanceState);
        exportType = savedInstanceState.getString(INTENT_CHOOSER_EXPORT_TYPE, "");

        ExportUtils.showExportDialogOnOrientationChange(getContext(), exportType);

        postLoginAction = savedInstanceState.getInt(SAVE_STATE_PENDING_POST_LOGIN_ACTION);

        isDeleteDialogShown = savedInstanceState.getBoolean(SAVE_STATE_DELETE_DIALOG);
    }

    /**
     * Reapplies the saved selection through the item helper and records how many positions came
     * back. It switches back to the selection toolbar if selection mode was active.
     */
    private void restoreSelectionStates(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            boolean loadMockData = savedInstanceState.getBoolean(TEST_LOAD_MOCK_DATA);

            if (loadMockData) {
                shouldShowEmptyLayout();
            }

            if (itemManipulator != null) {
                List<Integer> selectedPositions = itemManipulator.restoreSelectionStates(savedInstanceState.getBundle(SAVE_STATE_MULTISELECTION));
                selectedItemsCount = selectedPositions.size();
                if (itemManipulator.isSelectionMode()) {
                    showToolbarMenu(true);
                }
            }
        }
    }

    /**
     * Sets the flag first, so a recreated activity shows the dialog again. The message differs
     * when a user is logged into the cloud. Confirming leaves selection mode and deletes the
     * selected notes; both buttons clear the flag.
     */
    private void onDeleteClicked() {
        isDeleteDialogShown = true;

        boolean isCloudActive = NimbusAuthenticator.INSTANCE.getHasLoggedUser();
        new CustomDialog.Builder(getContext())
                .setPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showToolbarMenu(false);
                        deleteNotesFromDb();
                        isDeleteDialogShown = false;
                    }
                })
                .setNegativeButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        firebaseAnalyticsUtils.makeDeleteContentAnalyticsEvent("Library", "Delete Canceled", 0);
                        isDeleteDialogShown = false;
                    }
                })
                .setTitleText(R.string.dialog_delete_title)
                .setPositiveButtonText(R.string.common_delete)
                .setNegativeButtonText(R.string.custom_dialog_button_cancel)
                .setDescriptionText(isCloudActive ? R.string.dialog_delete_msg_2 : R.string.dialog_delete_msg)
                .setTypeOfDialog(CustomDialog.TypeOfDialog.DELETE_NOTES)
                .build()
                .show();
    }

    /**
     * Rotates the notes at the selected positions. Its listener restores the item animator's
     * change duration afterwards.
     */
    private void onRotateClicked() {
        List<Integer> noteIndexesToBeRotated = itemManipulator.getSelectedPositions();
        databaseManager.rotateItems(noteIndexesToBeRotated, getSaveRotationListener());
        firebaseAnalyticsUtils.makePageRotateAnalyticsEvent("Library", noteIndexesToBeRotated.size());
    }

    /**
     * Each completed rotation, successful or not, cancels any pending timer and starts a new 1.5 s
     * timer. Only the last of several quick rotations therefore resets the change duration to 250
     * ms, 1.5 s after it completes.
     */
    private CloudSameThreadListener<List<Note>> getSaveRotationListener() {
        return new CloudSameThreadListener<List<Note>>() {
            @Override
            public void onCompleted(List<Note> updatedItems, boolean success) {
                if (rotateTimer != null) {
                    rotateTimer.cancel();
                }

                rotateTimer = new CountDownTimer(1500, 1500) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        rotateTimer = null;
                        libraryView.getLibraryRecyclerView().getItemAnimator().setChangeDuration(CHANGE_ANIMATION_DURATION);
                    }
                };

                rotateTimer.start();
            }
        };
    }

    /**
     * Deletes the notes at the given positions and, on success, ends selection through
     * dismissSelection. The analytics event reports the requested count whatever the outcome.
     */
    private void deleteNotesFromDb(List<Integer> notesToDelete) {
        CloudSameThreadListener<List<Note>> onNotesDeletedListener = new CloudSameThreadListener<List<Note>>() {
            @Override
            public void onCompleted(List<Note> updatedItems, boolean success) {
                if (success) {
                    dismissSelection();
                }
            }
        };

        databaseManager.removeNotes(notesToDelete, onNotesDeletedListener);

        firebaseAnalyticsUtils.makeDeleteContentAnalyticsEvent("Library", "Delete Confirmed", notesToDelete.size());

    }

    private void deleteNotesFromDb() {
        deleteNotesFromDb(itemManipulator.getSelectedPositions());
    }

    /**
     * Updates the toolbar according to the number of selected items
     */
    @Subscribe
    public void onEvent(SelectionItemEvent event) {
        updateToolbar(event.getSelectedItemCount());
    }

    /**
     * Hides the empty layout and shows the migration progress view. When hideTexts is false the
     * optimising text is hidden; when true it is left as in the layout. The empty click listener
     * makes the overlay clickable, so it consumes taps instead of passing them to the views behind
     * it.
     */
    private void showProgressIndicator(boolean hideTexts) {
        hideEmptyLayout();

        View progressIndicator = libraryView.findViewById(R.id.migrate_data_progress);

        if (!hideTexts) {
            progressIndicator.findViewById(R.id.optimising_text).setVisibility(View.GONE);
        }

        progressIndicator.setVisibility(View.VISIBLE);
        progressIndicator.setOnClickListener(v -> {
        });
    }

    private void hideProgressIndicator() {
        libraryView.findViewById(R.id.migrate_data_progress).setVisibility(View.GONE);
    }

    /**
     * Marks the local migration as needed before starting, so an interrupted migration is retried
     * on the next launch. The flag is cleared only by onLocalMigrationCompleted. Without a
     * previously logged-in user, the migration gets an empty set of synced ids; otherwise the ids
     * are fetched from the cloud first.
     */
    private void migrateData() {
        appPreferences.setLocalMigrationNeeded(true);
        String shadowBackupUserId = MigrationHelper.getLastLoggedInUserId(getContext());
        if (shadowBackupUserId == null) {
            SQLPersistenceManager.getInstance(libraryView.getContext()).migrateData(new HashSet<Long>());
        } else {
			// we determine which notes were synced in the cloud and pass that info back to the migration
            // process
            cloudService.getSyncedNoteIds(shadowBackupUserId, getSyncNoteIdsListener());
        }
    }

    private SyncNotesListener getSyncNoteIdsListener() {
        return new SyncNotesListener() {
            @Override
            public void onResponse(Set<Long> localSyncedNoteIds) {
                // Starts the SQL migration once the cloud returns the ids of the notes that were
                // synced.
                SQLPersistenceManager.getInstance(libraryView.getContext()).migrateData(localSyncedNoteIds);
            }
        };
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLocalMigrationCompleted(MigrationCompletedEvent event) {
        if (event.isCompleted()) {
            appEventBus.removeStickyEvent(MigrationCompletedEvent.class);
            appPreferences.setLocalMigrationNeeded(false);
            boolean cloudSyncEnabled = Preferences.getInkspaceAccountPreferences(getContext()).getCloudSyncEnabled();
            cloudManager.setSyncEnabled(cloudSyncEnabled);
            cloudManager.tryToSync();

            hideProgressIndicator();

            if (userManager.hasActiveUser()) {
                appPreferences.setServerMigrationNeeded(true);
                disableCloudForMigration = true;
            } else {
                listener.onLibraryDialogRequest(DialogType.DATA_MIGRATION_COMPLETED);
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onShadowMigrationCompleted(ShadowsMigratedEvent event) {
        if (event.isCompleted()) {
            appEventBus.removeStickyEvent(ShadowsMigratedEvent.class);
            appPreferences.setShadowMigrationNeeded(false);
            boolean cloudSyncEnabled = Preferences.getInkspaceAccountPreferences(getContext()).getCloudSyncEnabled();
            cloudManager.setSyncEnabled(cloudSyncEnabled);
            hideProgressIndicator();
        }
    }

    private void displayMigrationDialog(DialogType type) {
        listener.onLibraryDialogRequest(type);
    }

    /**
     * Shows the count text only when something is selected. With 0 selected the context items are
     * disabled, and with 1 they are enabled. With 2 or more only the collaboration item is
     * disabled, and the other items keep their state; for example, 3 selected leaves the items as
     * enabled for 1.
     */
    private void updateToolbar(int totalItemCount) {
        String selectionText = totalItemCount > 0 ? getContext().getString(R.string.library_toolbar_selection_text, totalItemCount) : null;

        libraryView.setSelectedTextViewText(selectionText);

        switch (totalItemCount) {
            case 0: {
                libraryView.enableContextMenuItems(false);
                break;
            }
            case 1: {
                libraryView.enableContextMenuItems(true);
                break;
            }
            default: {
                libraryView.enableCollaborationItem(false);
            }
        }
    }

    /**
     * If a configuration change closed the menu, it is reopened and the flag cleared. A normal
     * dismiss resets the menu code to 0, so restoreMenu reopens nothing.
     */
    private DialogInterface.OnDismissListener getOnOverFlowDismissListener() {
        return dialog -> {
            if (restoreContextMenu) {
                restoreMenu();
                restoreContextMenu = false;
            } else {
                setMenuShown(0);
            }
        };
    }

    /**
     * After a successful load, shows the empty layout when nothing was loaded or during an initial
     * download. Otherwise it keeps only notes with generated previews while generation runs,
     * reapplies the active tag filter, restores any open menu outside selection mode and scrolls
     * to the saved position.
     */
    private CloudSameThreadListener<List<Note>> getLoadNotesTransactionListener() {
        return new CloudSameThreadListener<List<Note>>() {
            @Override
            public void onCompleted(List<Note> result, boolean success) {
                if (success) {
                    boolean isInitDownload = userManager.hasActiveUser() && Preferences.getInkspaceAccountPreferences(getContext()).isInitDownload();

                    if ((result.isEmpty() && adapter.getItemCount() == 0) || isInitDownload) {
                        hideProgressIndicator();
                        shouldShowEmptyLayout();
                    } else {
                        if (ImageGenerator.isImageGenerationInProgress()) {
                            Collections.sort(result, NoteUtils.getNotesComparator());
                            result.retainAll(getGeneratedNotes(result));
                        }

                        if (activeTag != null) {
                            filterNotes(activeTag);
                        }

                        hideProgressIndicator();

                        if (!itemManipulator.isSelectionMode()) {
                            restoreMenu();
                        }

                        if (adapter != null) {
                            positionToScrollTo = appPreferences.getKeyLibraryVisiblePosition();
                            libraryView.scrollToPosition(positionToScrollTo == -1 ? adapter.getItemCount() - 1 : positionToScrollTo);
                        }
                    }
                }
            }
        };
    }

    /**
     * Keeps only the notes whose thumbnail file already exists on disk.
     */
    private List<Note> getGeneratedNotes(List<Note> result) {
        PathResolver pathResolver = PathResolver.getInstance(getContext());
        List<Note> generatedNotes = new ArrayList<>();

        for (Note note : result) {
            Uri uri = pathResolver.getThumbUri(note.getIdentifier());
            Uri thumbUri = uri;
            File file = pathResolver.getFile(thumbUri);

            if (file.exists()) {
                generatedNotes.add(note);
            }
        }

        return generatedNotes;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(TagUpdatedEvent event) {
        // Drops the sticky event so it is not delivered again.
        appEventBus.removeStickyEvent(TagUpdatedEvent.class);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(TagRemovedEvent event) {
        if (activeTag == null) {
        }

        appEventBus.removeStickyEvent(TagRemovedEvent.class);
    }

    @Override
    public void restoreMenu() {
        switch (getMenuShown()) {
            case 1: {
                libraryView.getOverflowButton().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        libraryView.getOverflowButton().getViewTreeObserver().removeOnPreDrawListener(this);
                        createOverflowMenu();
                        return false;
                    }
                });

                break;
            }

            case 2: {
                libraryView.getOverFlowShareButton().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        libraryView.getOverFlowShareButton().getViewTreeObserver().removeOnPreDrawListener(this);
                        createOverflowExportMenu();
                        return false;
                    }
                });

                break;
            }

            case 3: {
                libraryView.getTagMenuButton().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        libraryView.getTagMenuButton().getViewTreeObserver().removeOnPreDrawListener(this);
                        showTagDialog(itemManipulator.getSelectedPositions());
                        return false;
                    }
                });
                break;
            }

            default:
            break;
        }
    }

    public void onReturnedFromPreview() {
        // Clears the pending background-update flag when the user comes back from the note
        // preview.
        appPreferences.setPendingBackgroundNoteUpdates(false);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncStatusEvent event) {
        SyncStatusEvent.CloudServiceStatus syncStatus = event.syncStatus;
        libraryView.changeSyncStatusIcon(syncStatus);

        if (syncStatus == SyncStatusEvent.CloudServiceStatus.SYNCED && disableCloudForMigration) {
            disableCloudForMigration = false;
            appPreferences.setServerMigrationNeeded(false);
            displayMigrationDialog(DialogType.DATA_MIGRATION_COMPLETED);
        }

        if(event.previewsGenerated) {
            libraryView.showTagManager(true);
            libraryView.showTextSearch(true);
        }
    }

    @Subscribe(sticky = true)
    public void onEvent(CloudLoginSuccessfulEvent event) {
        if (event.success) {
            switch(postLoginAction) {
                case POST_LOGIN_ACTION_GO_TO_SETTINGS:
                    listener.onInkSpaceSettingsRequested();
                    break;

                case POST_LOGIN_ACTION_EXPORT_AS_TEXT:
                    super.onExportAsTextClicked();
                    break;

                default:
                    break;
            }
            postLoginAction = 0;
        }
    }

    @Subscribe(sticky = true)
    public void onEvent(ChangeAnimationEvent event) {
        libraryView.getLibraryRecyclerView().checkPosition(event.getAdapterPosition());
    }

    @Subscribe(sticky = true)
    public void onEvent(MoveAnimationFinishedEvent event) {
        libraryView.getLibraryRecyclerView().onMoveFinished(event.getAdapterPosition());
    }

    /**
     * Handles the events sent during the merge notes process in order to show and hide the Undo merge snackbar
     *
     * @param mergeNotesStatusEvent The event sent during the merge process
     */
    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MergeController.MergeNotesStatusEvent mergeNotesStatusEvent) {
        // START_MERGE clears the selection before the merge. NOTES_MERGED returns to the main
        // toolbar and shows the undo snackbar in the snackbar container. On tablets, both
        // START_MERGE and UNDO_PERFORMED reset the count text.
        switch (mergeNotesStatusEvent) {
            case START_MERGE:
                //Hides the selected items text view
                if (inTabletMode) {
                    libraryView.resetSelectedItemsTextView();
                }
                itemManipulator.clearSelection();
                break;

            case NOTES_MERGED: {
                showToolbarMenu(false);
                ViewGroup undoMergeSnackbarContainer = (ViewGroup) libraryView.findViewById(R.id.snackbar_container);
                mergeController.showUndoMergeSnackbar(undoMergeSnackbarContainer);
                break;
            }

            case UNDO_PERFORMED:
                //Selected items text view return to the originally calculated width
                if (inTabletMode) {
                    libraryView.resetSelectedItemsTextView();
                }
                break;
        }
    }

    /**
     * With an active tag, the tag toolbar is rebuilt and the no-match view shown if nothing
     * matches. Otherwise the main toolbar is rebuilt, except on first creation or in selection
     * mode. A delete dialog that was open before is shown again.
     */
    public void onResume(boolean onCreate) {
        if (appPreferences.hasPendingBackgroundNoteUpdates()) {
            appPreferences.setPendingBackgroundNoteUpdates(false);
        }

        if (activeTag != null) {
            if (adapter.getItemCount() == 0) {
                libraryView.showNoMatchView(true);
            }
            initTagManagerToolbar(activeTag);
        } else if (!onCreate && !itemManipulator.isSelectionMode()) {
            showToolbarMenu(false);
        }

        if (isDeleteDialogShown) {
            onDeleteClicked();
        }
    }

    /**
     * Uses the count from restoreSelectionStates with the same rules as updateToolbar: any
     * selection enables the context items, and more than one disables collaboration.
     */
    public void checkForSelectionOnResume() {
        if (selectedItemsCount > 0) {
            libraryView.enableContextMenuItems(true);
        }
        if (selectedItemsCount > 1) {
            libraryView.enableCollaborationItem(false);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ExportErrorEvent exportError) {
        CustomDialog.showAlertDialog(getContext(), R.string.export_error_dialog_title, R.string.export_error_dialog_text);
        appEventBus.removeStickyEvent(exportError);
    }

    @Subscribe(sticky = true)
    public void onEvent(CloudLogoutEvent event) {
        databaseManager.reloadLibrary();
        appEventBus.removeStickyEvent(CloudLogoutEvent.class);
    }

    @Subscribe
    public void onEvent(SparkSetup.BluetoothStatusEvent event) {
        switch (event) {
            case ALREADY_ENABLED:
            case ENABLE_REQUEST_SUCCEEDED:
                if (liveModeRequested) {
                    liveModeRequested = false;
                    EventBusProvider.getSparkCommunicationEventBus().post(LiveModeStatusEvent.REQUEST_START);
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onEvent(SparkStopServiceActionEvent event) {
        libraryView.getLiveModeButton().setVisibility(View.GONE);
    }

    @Subscribe
    public void onEvent(SparkNoteTransferProgressEvent event) {
        isNoteTransferInProgress = true;
    }

    @Subscribe
    public void onEvent(SparkNoteTransferCompletedEvent event) {
        isNoteTransferInProgress = false;

        if (isManualSyncDialogPostponed) {
            isManualSyncDialogPostponed = false;
            listener.onLibraryDialogRequest(DialogType.MANUAL_SYNC);
        }
    }

    @Subscribe
    public void onEvent(SparkErrorEvent event) {
        isNoteTransferInProgress = false;
        isManualSyncDialogPostponed = false;
    }

    @Subscribe(sticky = true)
    public void onEvent(ExportDialogEvent event) {
        exportDialog = event.getDialog();
    }

    /**
     * Returns true and remembers the request only for MANUAL_SYNC during a transfer;
     * SparkNoteTransferCompletedEvent then shows the dialog.
     */
    public boolean shouldManualSyncDialogBePostponed(DialogType type) {
        if (type == DialogType.MANUAL_SYNC && isNoteTransferInProgress) {
            isManualSyncDialogPostponed = true;
            return true;
        }

        return false;
    }

    @Override
    public void onShouldShowDialog(CustomDialog.TypeOfDialog typeOfDialog) {
        if (typeOfDialog.equals(CustomDialog.TypeOfDialog.DELETE_NOTES)) {
            onDeleteClicked();
        } else if (typeOfDialog.equals(CustomDialog.TypeOfDialog.COMBINE_NOT_ALLOWED)) {
            showMergeErrorDialog();
        }
    }

    /**
     * Coming back from what's-new leads straight to the migration request dialog.
     */
    public void onReturnedFromWhatsNew() {
        listener.onLibraryDialogRequest(DialogType.DATA_MIGRATION_REQUESTED);
    }

    /**
     * The user accepted the migration, so the progress view is shown and the local migration
     * starts.
     */
    public void onReturnedFromMigrationRequested() {
        showProgressIndicator(true);
        migrateData();
    }

    /**
     * Sets DO_NOTHING so the next successful login runs no pending action, and posts the login
     * request to the view's message queue.
     */
    public void onReturnedFromLogin() {
        postLoginAction = POST_LOGIN_ACTION_DO_NOTHING;
        libraryView.post(listener::onInkSpaceLoginRequested);
    }

    /**
     * Wraps library loading callbacks so each UI change runs through a main-thread Handler,
     * whatever thread calls it. When loading is abandoned, the saved position (or the last item
     * for -1) is restored. When it finishes, the progress view is hidden after 500 ms.
     */
    public DatabaseManager.LoadLibraryCallback getLoadLibraryCallback() {
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        return new DatabaseManager.LoadLibraryCallback() {
            @Override
            public void onLoadingStarted() {
                mainThreadHandler.post(() -> showProgressIndicator(false));
            }

            @Override
            public void onLoadingAbandoned() {
                mainThreadHandler.post(() -> {
                    positionToScrollTo = appPreferences.getKeyLibraryVisiblePosition();
                    libraryView.scrollToPosition(positionToScrollTo == -1 ? adapter.getItemCount() - 1 : positionToScrollTo);
                });
            }

            @Override
            public void onLoadingFinished() {
                mainThreadHandler.postDelayed(() -> hideProgressIndicator(), 500);
            }
        };
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        isDeleteDialogShown = false;
    }

    /**
     * Closes the tracked export dialog and drops the reference, so a second call does nothing.
     */
    public void dismissExportDialog() {
        if (exportDialog != null) {
            exportDialog.dismiss();
            exportDialog = null;
        }
    }

    /**
     * Handles pinches that switch between the small and large grid, and blocks scroll handling
     * while a pinch is in progress.
     */
    private class LibraryGestureDetector extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean handled = true, swapLayoutStrategy;
            int gridSize = 2;
            // Truncates the scale factor to two decimals; for example, 0.6987 becomes 69 / 100 =
            // 0.69, which is below 0.7.
            float scaleFactor = (int) (100 * detector.getScaleFactor()) / 100f;
            // A pinch-in on the large grid or a pinch-out on the small grid swaps the layout. It
            // stores 1 for small or 2 for large in preferences, which initRecyclerView reads on
            // the next start.
            if (scaleFactor < SCALE_FACTOR_BOTTOM_THRESHOLD && !adapter.isSmallLayout() || scaleFactor > SCALE_FACTOR_UPPER_THRESHOLD && adapter.isSmallLayout()) {
                swapLayoutStrategy = !adapter.isSmallLayout();
                adapter.setSmallLayout(swapLayoutStrategy);
                gridSize = adapter.isSmallLayout() ? 1 : 2;
                appPreferences.setLibraryThumbnailSize(gridSize);
                updateHelper(gridSize);
            } else {
                // Returning false tells ScaleGestureDetector the event was not handled, so it
                // keeps accumulating the scale until a later event crosses a threshold.
                handled = false;
            }
            return handled;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaleInProgress = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaleInProgress = false;
        }

        @Override
        public boolean onScroll(@NonNull MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
            Log.d(TAG, "onScroll: distanceX: " + distanceX + " / distanceY: " + distanceY);

            // Scroll handling reaches the superclass only when no pinch is in progress, and the
            // event is always reported as consumed.
            if (!scaleInProgress) {
                super.onScroll(e1, e2, distanceX, distanceY);
            }
            return true;
        }


    }

}
