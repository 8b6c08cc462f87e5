/*
 * Drives a swipeable preview of the notes in the current collection and turns user actions on it
 * into note changes, dialogs or requests to the listener. The pager adapter is built over the
 * database's current collection, and currentNotePos follows the page that the pager settles on.
 * Most actions read the note at that index. Toolbar and context-menu clicks all pass through one
 * dispatch listener. Semantic analysis chains a network request to a rebuild of the category tabs
 * and then to overlays scaled onto the page image; tapping an overlay fills the details bottom
 * sheet. Call initViews after construction. setContextMenuManager must be called before menu
 * clicks, tag dialogs, configuration changes or saveState, because each of these uses
 * contextMenuManager.
 */
package com.renreria.mate.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import cloud.renreria.com.wacomcloud.manager.CloudTransactionListener;
import com.renreria.cloud.models.Group;
import com.renreria.cloud.models.Tag;
import com.renreria.mate.R;
import com.renreria.mate.adapter.NotesCollection;
import com.renreria.mate.adapter.PreviewPagerAdapter;
import com.renreria.mate.cloud.CloudService;
import com.renreria.mate.cloud.CloudServiceProvider;
import com.renreria.mate.cloud.NetworkError;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.model.RelevantConcept;
import com.renreria.mate.cloud.model.SemanticEntity;
import com.renreria.mate.cloud.semantic.SemanticService;
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl;
import com.renreria.mate.cloud.sync.CloudSyncStatus;
import com.renreria.mate.dialog.ContextMenuManager;
import com.renreria.mate.dialog.PreviewHintManager;
import com.renreria.mate.dialog.SnackbarBuilder;
import com.renreria.mate.dialog.TagDialogClickDelegate;
import com.renreria.mate.event.rxbus.FileTransferStatus;
import com.renreria.mate.event.rxbus.FileTransferStatusEvent;
import com.renreria.mate.event.rxbus.RxBusSubscriber;
import com.renreria.mate.event.rxbus.SmartpadBus;
import com.renreria.mate.cloud.hwr.HWRLanguage;
import com.renreria.mate.listener.PreviewControllerListener;
import com.renreria.mate.model.InkToActionData;
import com.renreria.mate.permissions.PermissionHandler;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.recognition.ExportAsTextListener;
import com.renreria.mate.uicommon.utils.SingleClickListener;
import com.renreria.mate.util.InkToActionParserUtils;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.SemanticResultUtil;
import com.renreria.mate.util.TabLayoutAddExtensionKt;
import com.renreria.mate.util.Utils;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.CustomFadingProgressDialog;
import com.renreria.mate.view.OverlayPhotoViewContainer;
import com.renreria.mate.view.OverlayPhotoViewContainer.Overlay;
import com.renreria.mate.view.PreviewView;
import com.renreria.mate.view.TintableImageView;
import com.renreria.mate.view.bottomsheet.BottomSheetView;
import com.renreria.mate.view.semantic.SemanticDetailsView;
import com.renreria.nimbus.authentication.NimbusAuthenticator;
import com.renreria.nimbus.authentication.models.user.Profile;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

// Controller for lifecycle management, event flow and user interaction of the preview screen
public class PreviewController extends BaseDialogController implements TagDialogClickDelegate {

    // Maximum number of offset pages for view pager
    private static final int VIEW_PAGER_OFFSCREEN_PAGE_LIMIT = 2;
    /**
     * The click listener compares a TintableImageView's image alpha with this value for exact
     * equality. On a match it ignores the click, so the button acts as inactive.
     */
    private static final int IMAGE_BUTTON_INACTIVE_ALPHA = 110;

    // Save and restore
    private static final String INTENT_CHOOSER_EXPORT_TYPE = "intent chooser export type";
    /**
     * Public Bundle key under which saveState writes currentNotePos.
     */
    public static final String SAVE_STATE_CURRENT_PAGE = "saveCurrentPage";

    /**
     * shouldUseBaidu picks the "baidu" provider only when the profile country equals CN_COUNTRY
     * and the HWR language equals CN_LANGCODE. Both are case-sensitive equals checks.
     */
    private static final String CN_COUNTRY = "cn";
    private static final String CN_LANGCODE = "zh_CN";

    /**
     * Set to true only by the delete choice in the group dialog. deleteNoteFromDb then also closes
     * the screen when the group has no notes left.
     */
    private boolean deleteNoteFromDbInGroup = false;

    private final View previewContainer;
    private final PreviewView previewView;
    private final BottomSheetView bottomSheetView;
    private final SemanticDetailsView semanticView;
    private PreviewHintManager hintManager;
    private ContextMenuManager contextMenuManager;
    /**
     * Index of the page this controller treats as current. It starts from the constructor argument
     * and changes when the pager settles on a new page or when updateCurrentItemIndex runs after a
     * removal. Most actions use it to look up their note.
     */
    private int currentNotePos;
    private boolean shouldDeletePreviousItem;

    /**
     * Set in onPageSelected and consumed in onPageScrollStateChanged once scrolling is idle. This
     * makes the per-page work run once per settled page change instead of during the swipe.
     */
    private boolean isPageChanged;

    private PreviewControllerListener listener;

    private PreviewPagerAdapter adapter;
    /**
     * Reset to false, with the context menu items re-enabled, when a smartpad file transfer
     * reports FAILED.
     */
    private boolean areMenuItemsDisabled;

    private TabLayout tabLayout;

    /**
     * Read once from R.bool.isTablet. It decides tag manager visibility, which overflow menu array
     * is used, whether the toolbar shows a timestamp, and how tabs are added.
     */
    private final boolean isTablet;
    private NimbusAuthenticator nimbusAuthenticator;
    private FirebaseAnalyticsUtils firebaseAnalyticsUtils;
    private List<SemanticEntity> semanticEntities;
    private boolean hasInkToAction;
    /**
     * Collects event, email and reminder matches for the current note. parseActionOrder turns them
     * into orderedInkToActionList, which is the list the ink-to-action button passes to the
     * listener.
     */
    private ArrayList<InkToActionData> inkToActionMatches = new ArrayList<>();
    private ArrayList<InkToActionData> orderedInkToActionList = new ArrayList<>();
    /**
     * Kept so setupSemanticTabLayout can remove the previous listener before adding a new one.
     * Without that, each analysis run would stack another listener on the same TabLayout.
     */
    private TabLayout.OnTabSelectedListener semanticTabListener;

    public PreviewController(Context context,
                             final LifecycleOwner lifecycleOwner,
                             final PreviewView view,
                             final View previewContainer,
                             final BottomSheetView bottomSheetView,
                             final PreviewControllerListener listener,
                             PermissionHandler permissionHandler,
                             int currentPage) {
        super(context, listener, permissionHandler);
        this.previewView = view;
        this.previewContainer = previewContainer;
        this.bottomSheetView = bottomSheetView;
        semanticView = bottomSheetView.findViewById(R.id.semantic_details);
        this.currentNotePos = currentPage;
        this.listener = listener;
        this.isTablet = getResources().getBoolean(R.bool.isTablet);
        this.nimbusAuthenticator = NimbusAuthenticator.INSTANCE;
        this.firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(context);
        // The subscription set up in registerEventListeners is tied to the lifecycle of
        // lifecycleOwner through RxBusSubscriber.
        new RxBusSubscriber(this::registerEventListeners, lifecycleOwner.getLifecycle());
        // Observes sync status as LiveData scoped to lifecycleOwner. When a sync finishes with no
        // pages left, onSyncStatusChanged closes the screen.
        CloudSyncSchedulerImpl.Companion.getInstance(context).getSyncStatus().observe(lifecycleOwner, this::onSyncStatusChanged);
        hintManager = new PreviewHintManager(context, view);
        // The hint check waits for the first pre-draw of the preview view. The listener removes
        // itself first so it runs once, and it returns true so that frame still draws.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                hintManager.checkForHints();
                return true;
            }
        });
    }

    /**
     * The order matters. The pager adapter must exist before click handling uses it, and
     * initInkToAction must run before setHasInkToAction so the hint manager gets the computed
     * flag.
     */
    public void initViews() {
        initToolbar();
        initViewPager();
        initBottomSheetView();
        initInkToAction();
        hintManager.setHasInkToAction(hasInkToAction);
    }

    private void initInkToAction() {
        // Reads the note at currentNotePos. When it is null nothing changes: hasInkToAction and
        // both lists keep their previous values and the button is not toggled.
        NotesCollection collection = databaseManager.getCurrentCollection();
        Note note = collection.getNote(currentNotePos);
        if (note != null) {
            ArrayList<InkToActionData> eventList = InkToActionParserUtils.parseEventData(note);
            ArrayList<InkToActionData>  emailList = InkToActionParserUtils.parseEmailData(note);
            ArrayList<InkToActionData>  reminderList = InkToActionParserUtils.parseReminderData(note);
            // True when any of the three parsers returned a match.
            hasInkToAction = !eventList.isEmpty() || !emailList.isEmpty() || !reminderList.isEmpty();
            // Cleared before refilling so matches from the previously viewed page do not carry
            // over.
            inkToActionMatches.clear();
            inkToActionMatches.addAll(eventList);
            inkToActionMatches.addAll(emailList);
            inkToActionMatches.addAll(reminderList);
            orderedInkToActionList = InkToActionParserUtils.parseActionOrder(note, inkToActionMatches);
            // The ordered list has the final say. If parseActionOrder returns nothing, the button
            // is hidden even when the parsers found matches.
            if (orderedInkToActionList.isEmpty()) {
                hasInkToAction = false;
            }
            toggleInkToActionButton();
        }
    }

    public void setContextMenuManager(ContextMenuManager contextMenuManager) {
        this.contextMenuManager = contextMenuManager;
    }


    @Override
    public void onTagsUpdated(List<String> currentTags, List<String> previousTags) {
        // Skips all work when both tag lists are empty.
        if (currentTags.size() != 0 || previousTags.size() != 0) {
            NotesCollection collection = databaseManager.getCurrentCollection();
            Note note = collection.getNote(currentNotePos);

            // The update targets the note at currentNotePos. On success its callback shows a
            // confirmation snackbar.
            CloudTransactionListener<List<Note>> listener = getTagApplyRemoveListener();
            databaseManager.updateNoteTags(note, currentTags, previousTags, listener);
            // Linear pager position, read before the filter check and mapped to a library index
            // below.
            int linearPagePosition = previewView.getCurrentPage();

            Tag filterTag = collection.getFilterTag();
            // With no filter tag on the collection, the page stays in the pager whatever tags
            // changed.
            if (filterTag == null) {
                return;
            }

            boolean isTagRemoved = false;

            // A case-insensitive match of the active filter tag in previousTags is treated as
            // removing it. For example, filter "Work" with previousTags ["work"] drops the page
            // from the filtered view.
            for (String tag : previousTags) {
                if (tag.equalsIgnoreCase(filterTag.getName())) {
                    isTagRemoved = true;
                    break;
                }
            }

            if (isTagRemoved) {
                int libraryIndex = collection.getLibraryIndex(linearPagePosition);
                // A library index of -1 means no mapping, and the adapter is left unchanged.
                if (libraryIndex != -1) {
                    adapter.removeTaggedItem(libraryIndex);
                    // Clamps the pager if the removed page was the last one, then syncs
                    // currentNotePos with it.
                    updateCurrentItemIndex(linearPagePosition);

                    // Closes the screen once the last filtered page has been removed.
                    if (adapter.getCount() <= 0) {
                        this.listener.finishActivity();
                    }
                }
            }
        }
    }

    public void changeTemplate(String templateId) {
        // Uses the pager's live page rather than currentNotePos, and saves the note back at that
        // same position.
        Note note = adapter.getNoteForPosition(previewView.getCurrentPage());

        if (note != null) {
            note.setTemplateId(templateId);
            databaseManager.saveNote(note, previewView.getCurrentPage());
        }
    }

    private void updateCurrentItemIndex(int pos){
        // Clamps only when pos equals the page count, which means the removed page was last. With
        // 3 pages left and pos 3, the pager moves to page 2. In every case currentNotePos is then
        // read back from the pager.
        if(pos == adapter.getCount()) {
            previewView.setCurrentPage(pos - 1);
        }
        currentNotePos = previewView.getCurrentPage();
    }


    private CloudTransactionListener<List<Note>> getTagApplyRemoveListener(){
        // The returned listener ignores the notes argument and reacts only to success; a failed
        // update shows nothing.
        return (notes, success) -> {
            if(success) {
                String text = getContext().getString(R.string.tag_manager_changed_text);
                SnackbarBuilder snackbarBuilder = new SnackbarBuilder(previewView);
                snackbarBuilder.setText(text).setDuration(Snackbar.LENGTH_LONG);
                Snackbar snackbar = snackbarBuilder.build();
                // Looks up the Material snackbar's text view by R.id.snackbar_text so its text can
                // be centered horizontally.
                TextView snackbarTextView = (TextView) (snackbar.getView()).findViewById(R.id.snackbar_text);
                snackbarTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                snackbar.show();
            }
        };
    }

    private void initViewPager() {
        adapter = new PreviewPagerAdapter(getContext(), getOnOverlaySelectedListener());
        NotesCollection collection = DatabaseManager.getInstance(getContext()).getCurrentCollection();
        adapter.setNotesCollection(collection);
        // The binding runs both ways: the adapter reads from the collection, and the collection
        // holds the adapter.
        collection.bindPagerAdapter(adapter);
        previewView.setOffscreenPageLimit(VIEW_PAGER_OFFSCREEN_PAGE_LIMIT);
        previewView.setPagerPageMargin(R.dimen.pager_page_margin);
        // The delegated listener keeps currentNotePos, the toolbar text, semantic overlays and
        // ink-to-action in step with paging.
        previewView.delegatePageChangeHandling(getPageChangeListener());
        previewView.setPagerAdapter(adapter);
        // The adapter is set before the initial page is selected, so
        // setCurrentPage(currentNotePos) targets pages that already exist.
        previewView.setCurrentPage(currentNotePos);
        setToolbarTextViewText(currentNotePos);
    }

    private void initBottomSheetView() {
        // Dismissing the sheet clears the overlay selection on the current page.
        bottomSheetView.setOnDismissListener(sheet -> getCurrentOverlayView().clearSelectedOverlay());
        // On phones the title button follows the sheet's slide offset and closes the sheet when
        // tapped. On tablets the title button is hidden.
        if (!getContext().getResources().getBoolean(R.bool.isTablet)) {
            bottomSheetView.setOnSlideListener((view, slideOffset) -> semanticView.animateTitleButton(slideOffset));
            semanticView.setTitleButtonListener(v -> bottomSheetView.hide());
        } else {
            semanticView.hideTitleButton();
        }
    }

    private void initToolbar() {
        // The listener inflates the toolbar layout. initToolbarMenu attaches the click handling
        // separately.
        listener.initToolbarMenu(previewView.getToolbar(), R.layout.toolbar_layout_preview);
    }

    public void initToolbarMenu() {
        previewView.setToolbarItemsListener(getOnMenuItemClickListener());
        // Removes the collaboration button when the account lacks the collaboration right.
        if(!inkSpacePreferences.hasRightCollaboration()) {
            View collaborationButton = previewView.findViewById(R.id.btn_collaboration);
            collaborationButton.setVisibility(View.GONE);
        }
        // Shows the tag manager button only for a logged-in user on a tablet.
        if (nimbusAuthenticator.getHasLoggedUser() && isTablet) {
            previewView.showTagManager(true);
        }
        // Hides the semantic button when the cloud HWR language does not support semantic ink.
        if (!HWRLanguage.isLanguageSupportsSemanticInk(Preferences
                .getInkspaceAccountPreferences(getContext()).getCloudHWRLanguage())) {
            previewView.getSemanticOverflowButton().setVisibility(View.GONE);
        }
    }

    private View.OnClickListener getOnMenuItemClickListener() {
        // Toolbar buttons and both context menus share this one listener, so every item id is
        // dispatched here. The lambda returns null to fit SingleClickListener's function type.
        return new SingleClickListener(v -> {
            // Read before dispatch. The overflow branch uses it so it does not open menu 1 while
            // menu 1 is already shown.
            int menuShown = contextMenuManager.getMenuShown();
            int id = v.getId();

            // A click is handled only when at least one page exists, except back, which always
            // works. handleShareClick is then tried first, and a true result consumes the click.
            if ((adapter.getCount() >= 1 || id == R.id.btn_back) && !handleShareClick(id)) {
                if (v instanceof TintableImageView && ((TintableImageView) v).getImageAlpha() == IMAGE_BUTTON_INACTIVE_ALPHA)
                    return null;

                if (id == R.id.btn_back) {
                    listener.finishActivity();
                } else if (id == R.id.btn_ink_to_action) {
                    listener.onInkToActionRequested(orderedInkToActionList);
                } else if (id == R.id.btn_share) {
                    createOverflowExportMenu();
                } else if (id == R.id.btn_semantic_ink) {
                    handleSemanticClicks();
                } else if (id == R.id.btn_rotate) {
                    // Overlays are cleared before rotating because their boxes were scaled to the
                    // note's size in the old orientation.
                    hideSemanticsOverlays();
                    rotateCurrentItem();
                } else if (id == R.id.btn_tag_manager) {
                    // The tag dialog is blocked while the initial download flag is set.
                    if(!inkSpacePreferences.isInitDownload()){
                        showTagDialog();
                    }
                } else if (id == R.id.preview_overflow_menu_delete) {
                    onDeleteClicked();
                } else if (id == R.id.btn_overflow) {
                    // 1 is the overflow context menu
                    if (menuShown != 1) {
                        createOverflowMenu();
                    }
                } else if (id == R.id.preview_overflow_menu_split) {
                    splitCurrentNote();
                    if(firebaseAnalyticsUtils != null){
                        firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent(
                                "SplitNote"
                        );
                    }
                } else if (id == R.id.preview_overflow_menu_draw) {
                    hideSemanticsOverlays();
                    // A null note skips both the edit request and the analytics events.
                    Note note = databaseManager.getCurrentCollection().getNote(currentNotePos);
                    if (note != null) {
                        editCurrentNote(note);
                        if(firebaseAnalyticsUtils != null){
                            firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent(
                                    "EditNote"
                            );

                            firebaseAnalyticsUtils.makeContentEditStartedAnalyticsEvent(
                                    "PreviewPage"
                            );
                        }
                    }
                } else if (id == R.id.preview_overflow_menu_tags) {
                    if(!inkSpacePreferences.isInitDownload()) {
                        showTagDialog();
                    }
                } else if (id == R.id.preview_overflow_menu_live_mode) {
                    hideSemanticsOverlays();
                    Note note = databaseManager.getCurrentCollection().getNote(currentNotePos);
                    if (note != null) {
                        // Loads the full note so its layers are available for the layer-count
                        // check.
                        databaseManager.loadFullNote(note);

                        DevicePreferences devicePreferences =
                                Preferences.getDevicePreferences(getContext());

                        // Live mode needs the note's DP width and height to equal the paired
                        // device's exactly. A mismatch shows the size dialog, and a match with two
                        // or more layers shows the edit-not-supported dialog.
                        boolean isSupportedOrientation =
                                (note.getHeightDP() == devicePreferences.getHeightDP() &&
                                        note.getWidthDP() == devicePreferences.getWidthDP());

                        if (isSupportedOrientation) {
                            if (note.getLayers().size() < 2) {
                                openCurrentNoteInLiveMode();
                            } else {
                                showEditNotSupportedDialog();
                            }
                        } else {
                            showNotSameSizeDialog();
                        }
                    }
                } else if (Utils.isMontblancVariant() && id == R.id.preview_overflow_menu_templates) {
                    Note note = databaseManager.getCurrentCollection().getNote(currentNotePos);
                    if (note != null) {
                        listener.onTemplateChangeRequested(note.getTemplateId());
                    }
                }
            }

            return null;
        });
    }

    private void toggleInkToActionButton() {
        View btnInkToAction = previewView.findViewById(R.id.btn_ink_to_action);
        // The background drawable is chosen by variant on every call. Visibility then follows
        // hasInkToAction, and GONE also removes the button from the toolbar layout.
        if (Utils.isMontblancVariant()) {
            btnInkToAction.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_hashtag_mb));
        } else {
            btnInkToAction.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_hashtag));
        }

        if (hasInkToAction) {
            btnInkToAction.setVisibility(View.VISIBLE);
        } else {
            btnInkToAction.setVisibility(View.GONE);
        }
    }

    private void handleSemanticClicks() {
        // The button toggles. When activated, a click turns the overlays off. Otherwise login is
        // checked first, then connectivity, and only then is analysis requested.
        if (previewView.getSemanticOverflowButton().isActivated()) {
            hideSemanticsOverlays();
        } else if (!nimbusAuthenticator.getHasLoggedUser()) {
            listener.onInkSpaceLoginRequested();
        } else if (!CloudServiceProvider.getCloudService(getContext()).isOnline()) {
            showAlertDialog(R.string.settings_no_internet_dialog_title, R.string.semantic_no_connection_dialod_message);
        } else requestSemanticAnalysis();
    }

    private void hideSemanticsOverlays() {
        // Resets all semantic UI: the sheet, the tabs if they were ever created, the button's
        // activation and the current page's overlays. It also runs on every page selection, and
        // each call logs a "semanticInkTurnedOff" event.
        bottomSheetView.hide();
        if (tabLayout != null) tabLayout.setVisibility(View.GONE);
        previewView.getSemanticOverflowButton().setActivated(false);
        OverlayPhotoViewContainer overlayPhotoViewContainer = getCurrentOverlayView();
        if (overlayPhotoViewContainer != null) overlayPhotoViewContainer.clearOverlays();
        if(firebaseAnalyticsUtils != null){
            firebaseAnalyticsUtils.makeSemanticInkAnalyticsEvent(
                    "PreviewPage",
                    "semanticInkTurnedOff"
            );
        }
    }

    private void requestSemanticAnalysis() {
        // A null note means no progress dialog is shown and no request is sent.
        Note note = adapter.getNoteForPosition(currentNotePos);
        if (note != null) {
            // A new dialog is created per request. The failure path dismisses it, and so does
            // semanticResultsToCategories on success.
            final Dialog progressDialog = getProgressDialog();
            progressDialog.show();
            String language = Preferences.getInkspaceAccountPreferences(getContext())
                    .getCloudHWRLanguage();
            final String semanticProvider = shouldUseBaidu(language) ? "baidu" : "textrazor";
            SemanticService.getInstance(getContext()).requestSemanticAnalysis(language,
                    note.getNimbusId(),
                    semanticProvider,
                    new CloudService.SemanticAnalysisListener() {
                        @Override
                        public void onAnalysisSuccess(List<SemanticEntity> results) {
                            // Stored so that tab selection can re-filter the same results without
                            // another request.
                            semanticEntities = results;
                            semanticResultsToCategories(results, progressDialog);
                            if(firebaseAnalyticsUtils != null){
                                firebaseAnalyticsUtils.makeSemanticInkAnalyticsEvent(
                                        "PreviewPage",
                                        "semanticInkTurnedOn"
                                );
                            }
                        }

                        @Override
                        public void onFailure(NetworkError error) {
                            progressDialog.dismiss();
                            handleSemanticErrors(error);
                        }
                    });
        }
    }

    private void semanticResultsToCategories(List<SemanticEntity> results, Dialog progressDialog) {
        // Maps each entity's concept string to a RelevantConcept; requireNonNull throws if any
        // entity has no concept. Duplicate concepts are harmless because sortedSemanticCategories
        // keeps each enum value once.
        ArrayList<RelevantConcept> relevantConcepts = new ArrayList<>();
        for (SemanticEntity result : results) {
            relevantConcepts.add(
                    RelevantConcept.Companion.fromString(Objects.requireNonNull(result.getRelevantConcept()))
            );
        }
        setupSemanticTabLayout(relevantConcepts);
        // The first display is unfiltered (a null filter). The progress dialog is dismissed only
        // after the tabs and overlays are set.
        semanticResultsToOverlays(semanticEntities, null);
        progressDialog.dismiss();
    }

    private void semanticResultsToOverlays(List<SemanticEntity> results, RelevantConcept filterTag) {
        // New overlays replace any on the current page. tabLayout is dereferenced below, so
        // setupSemanticTabLayout must have run first.
        OverlayPhotoViewContainer overlayView = getCurrentOverlayView();
        List<OverlayPhotoViewContainer.Overlay> overlays =
                createSemanticOverlays(overlayView, filterCategories(results, filterTag));
        if (overlayView != null) overlayView.setOverlays(overlays);
        // An empty overlay list shows the no-result dialog instead of the tabs. That also happens
        // when there is no overlay container, because createSemanticOverlays then returns an empty
        // list.
        if (overlays.size() > 0) {
            tabLayout.setVisibility(View.VISIBLE);
            previewView.getSemanticOverflowButton().setActivated(true);
        } else {
            showAlertDialog(R.string.semantic_no_result_dialod_title, R.string.semantic_no_result_dialod_message);
        }
    }

    private List<SemanticEntity> filterCategories(List<SemanticEntity> results, RelevantConcept filter) {
        List<SemanticEntity> filtered = new ArrayList<>();
        for (SemanticEntity result : results) {
            // Keeps results whose concept string equals filter.toString(). A null filter, or a
            // filter that matches nothing, falls back to the full list.
            if (filter != null && Objects.equals(result.getRelevantConcept(), filter.toString())) {
                filtered.add(result);
            }
        }
        return filtered.isEmpty() ? results : filtered;
    }

    public void setupSemanticTabLayout(List<RelevantConcept> foundCategories) {
        // Fetches the TabLayout on each call, removes the old listener and all tabs, and then
        // rebuilds them.
        tabLayout = previewContainer.findViewById(R.id.semanticTabs);
        if (semanticTabListener != null) tabLayout.removeOnTabSelectedListener(semanticTabListener);
        if (Utils.isMontblancVariant()) {
            tabLayout.setSelectedTabIndicatorColor(getContext().getResources().getColor(R.color.montblancAccent));
        } else {
            tabLayout.setSelectedTabIndicatorColor(getContext().getResources().getColor(R.color.bambooBlue));
        }
        tabLayout.removeAllTabs();

        // A first tab with a null concept is added only when at least one category was found. The
        // concept tabs follow in enum order.
        if (!foundCategories.isEmpty()) {
            TabLayoutAddExtensionKt.addTab(tabLayout, null, isTablet);
        }

        List<RelevantConcept> sortedConcepts = sortedSemanticCategories(foundCategories);
        for (RelevantConcept entry : sortedConcepts) {
            TabLayoutAddExtensionKt.addTab(tabLayout, entry, isTablet);
        }

        semanticTabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                bottomSheetView.hide();
                RelevantConcept selectedConcept;

                // Tab tag ids map to concepts, and a null tag shows all results through the null
                // filter. An unknown tag returns early, after the sheet has already been hidden,
                // and leaves the overlays unchanged.
                if (tab.getTag() != null) {
                    if (tab.getTag().equals(R.id.event_tab)) {
                        selectedConcept = RelevantConcept.EVENT;
                    } else if (tab.getTag().equals(R.id.person_tab)) {
                        selectedConcept = RelevantConcept.PERSON;
                    } else if (tab.getTag().equals(R.id.place_tab)) {
                        selectedConcept = RelevantConcept.LOCATION;
                    } else if (tab.getTag().equals(R.id.term_tab)) {
                        selectedConcept = RelevantConcept.TOPIC;
                    } else if (tab.getTag().equals(R.id.organisation_tab)) {
                        selectedConcept = RelevantConcept.ORGANIZATION;
                    } else {
                        return;
                    }
                } else {
                    selectedConcept = null;
                }

                semanticResultsToOverlays(semanticEntities, selectedConcept);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        // The listener is added after the tabs are built, so the rebuild does not trigger it even
        // though TabLayout selects the first added tab.
        tabLayout.addOnTabSelectedListener(semanticTabListener);
    }

    private List<RelevantConcept> sortedSemanticCategories(List<RelevantConcept> relevantConcepts) {
        // Orders the found concepts by RelevantConcept.values() and drops duplicates. For example,
        // found [X, Y, X] yields X and Y once each, in enum declaration order.
        List<RelevantConcept> sorted = new ArrayList<>();
        for (RelevantConcept concept : RelevantConcept.values()) {
            if (relevantConcepts.contains(concept)) {
                sorted.add(concept);
            }
        }
        return sorted;
    }

    // Baidu covers chinese languages and country
    private Boolean shouldUseBaidu(String language) {
        // With no profile, the "textrazor" provider is used.
        Profile profile = nimbusAuthenticator.getProfile();
        if (profile != null) {
            return nimbusAuthenticator.getProfile().getCountry().equals(CN_COUNTRY) && language.equals(CN_LANGCODE);
        }
        return false;
    }

    private void handleSemanticErrors(NetworkError error) {
        // Only these three errors show a dialog. Any other NetworkError produces no message,
        // although the progress dialog has already been dismissed.
        switch (error) {
            case CONNECTION_TIMED_OUT:
                showAlertDialog(R.string.connection_timed_out_dialog_title, R.string.connection_timed_out_dialog_message);
                break;
            case BAD_REQUEST:
                showAlertDialog(R.string.semantic_unsupported_lang_dialod_title, R.string.semantic_unsupported_lang_dialod_message);
                break;
            case UNKNOWN:
                showAlertDialog(R.string.semantic_error_dialog_title, R.string.semantic_error_dialog_message);
                break;
            default:
                break;
        }
    }

    private void showAlertDialog(int title, int message) {
        CustomDialog.showAlertDialog(getContext(), title, message);
    }

    private Dialog getProgressDialog() {
        return new CustomFadingProgressDialog(getContext(), R.style.ProgressOverlay);
    }

    private List<Overlay> createSemanticOverlays(OverlayPhotoViewContainer overlayViewContainer,
                                                 List<SemanticEntity> semanticResults) {

        NotesCollection notesCollection = databaseManager.getCurrentCollection();
        Note note = notesCollection.getNote(currentNotePos);

        // Returns an empty list when the note, the container or its PhotoView is missing.
        if (note == null
                || overlayViewContainer == null
                || overlayViewContainer.getPhotoView() == null) {
            return Collections.emptyList();
        }

        List<Overlay> overlays = new ArrayList<>();
        // One uniform factor scales every bounding box. Entities without abstract text get no
        // overlay.
        float scale = calculateOverlaysScale(note, overlayViewContainer.getPhotoView());

        for (SemanticEntity result : semanticResults) {
            if (result.getAbstractText() != null) {
                RectF bBox = SemanticResultUtil.scaleBoundingBox(result.getBoundingBox(), scale);
                overlays.add(new Overlay(bBox, result));
            }
        }

        return overlays;
    }

    /**
     * Takes the smaller of drawable width over note DP width and drawable height over note DP
     * height for the current orientation. For example, bounds 1000x1400 on a 500x800 note give
     * min(2.0, 1.75) = 1.75, so the boxes fit the shown image.
     */
    private float calculateOverlaysScale(Note note, PhotoView photoView) {
        Rect imageViewBounds = photoView.getDrawable().getBounds();
        float scaleX = ((float) imageViewBounds.width()) / note.getWidthDPForOrientation();
        float scaleY = ((float) imageViewBounds.height()) / note.getHeightDPForOrientation();

        return Math.min(scaleX, scaleY);
    }

    private OverlayPhotoViewContainer getCurrentOverlayView() {
        // hideSemanticsOverlays and semanticResultsToOverlays null-check the result.
        return previewView.getOverlayViewForPage(currentNotePos);
    }

    public OverlayPhotoViewContainer.OnOverlaySelectedListener getOnOverlaySelectedListener() {
        return new OverlayPhotoViewContainer.OnOverlaySelectedListener() {
            @Override
            public void onOverlaySelected(Overlay overlay) {
                // Only overlays tagged with a SemanticEntity fill the details sheet. Tablets
                // expand the sheet fully and phones only peek it. Tapping empty space hides it.
                if (overlay.getTag() instanceof SemanticEntity) {
                    semanticView.populateFields((SemanticEntity) overlay.getTag());
                    if (getContext().getResources().getBoolean(R.bool.isTablet)) {
                        bottomSheetView.expand();
                    } else bottomSheetView.peek();
                }
            }

            @Override
            public void onNothingSelected() {
                bottomSheetView.hide();
            }
        };
    }

    private void showTagDialog() {
        // Opens menu type 3 with the current note as the single selection. This controller is the
        // click delegate, so results come back through onTagsUpdated.
        Note note = databaseManager.getCurrentCollection().getNote(currentNotePos);
        View anchor = previewView.findViewById(R.id.btn_tag_manager);

        // 3 is the tag dialog
        contextMenuManager.create(3)
                .setAnchorView(anchor)
                .setSelectedNotes(Collections.singletonList(note))
                .setItemsCount(1)
                .setClickDelegate(this).show();
    }

    private void openCurrentNoteInLiveMode() {
        listener.onNoteOpenInLiveModeRequested(currentNotePos);
    }

    private void splitCurrentNote() {
        listener.onNoteSplitRequested(currentNotePos);
    }

    private void editCurrentNote(final Note note) {
        // Loads the full note to read its layers. Only notes with fewer than two layers go to edit
        // mode.
        databaseManager.loadFullNote(note);

        if (note.getLayers().size() < 2) {
            listener.onNoteEditRequested(currentNotePos);
        } else {
            showEditNotSupportedDialog();
        }
    }

    private void createOverflowExportMenu() {
        // 2 is the export context menu
        contextMenuManager.create(2)
                .setAnchorView(previewView.getOverFlowShareButton())
                .setOnClickListener(getOnMenuItemClickListener())
                .setStyle(R.style.ContextMenu_Export)
                .setSingleItem(true)
                .show();
    }

    private void createOverflowMenu() {
        int arrayResId;
        // Picks one of four arrays by tablet or phone and by whether a device is paired. Type 1 is
        // the value the click listener checks to avoid opening the menu twice.
        if (isTablet) {
            arrayResId = Preferences.getDevicePreferences(getContext()).hasPairedDevice()
                    ? R.array.context_menu_preview_with_live_mode : R.array.context_menu_preview;
        } else {
            arrayResId = Preferences.getDevicePreferences(getContext()).hasPairedDevice()
                    ? R.array.context_menu_preview_with_live_mode_phone : R.array.context_menu_preview_phone;
        }

        contextMenuManager.create(1)
                .setAnchorView(previewView.getOverflowButton())
                .setOnClickListener(getOnMenuItemClickListener())
                .setStyle(R.style.ContextMenu_OverFlow)
                .setMenuArray(arrayResId)
                .show();
    }

    private void showEditNotSupportedDialog() {
        // A non-cancelable dialog with a single OK button. The overflow click listener shows it
        // when the note to edit or open in live mode has two or more layers.
        new CustomDialog.Builder(getContext())
                .setTitleText(R.string.dialog_edit_not_supported_title)
                .setDescriptionText(R.string.dialog_edit_not_supported_description)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .setCancelable(false)
                .build().show();
    }

    private void showNotSameSizeDialog() {
        // A non-cancelable notice shown when the note's DP size differs from the paired device's.
        new CustomDialog.Builder(getContext())
                .setTitleText(R.string.pages_size_mismatch_title)
                .setDescriptionText(R.string.pages_size_mismatch_description)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .setCancelable(false)
                .build().show();
    }

    @Override
    protected List<Note> getSelectedNotes() {
        // Base-class hook that always returns a single element: the full note at currentNotePos.
        // Base actions therefore act on the page being previewed.
        List<Note> selectedNote = new ArrayList<>();
        Note lazyNote = adapter.getNoteForPosition(currentNotePos);
        Note fullNote = databaseManager.loadFullNote(lazyNote);
        selectedNote.add(fullNote);
        return selectedNote;
    }

    private void onDeleteClicked() {
        // In a group view the user first chooses between removing from the group and deleting.
        // Otherwise the delete confirmation opens directly.
        if (databaseManager.getGroupCollection() != null) {
            deleteNoteFromGroup();
        } else {
            deleteNote();
        }
    }

    private void deleteNote() {
        if(firebaseAnalyticsUtils != null){
            firebaseAnalyticsUtils.makeDeleteContentAnalyticsEvent(
                    "PreviewPage",
                    "Delete Started",
                    0
            );
        }
        int descriptionText;
        boolean isLoggedInUser =  nimbusAuthenticator.getHasLoggedUser();
        // Logged-in users see a different delete message than signed-out users.
        descriptionText = isLoggedInUser ? R.string.dialog_delete_msg_2
                : R.string.delete_alert_single_page_in_preview_mode;

        // Confirming deletes from the database; cancelling only logs an analytics event.
        new CustomDialog.Builder(getContext())
                .setPositiveButtonClickListener(v -> deleteNoteFromDb())
                .setNegativeButtonClickListener(v -> setFirebaseEvent())
                .setDescriptionText(descriptionText)
                .setTypeOfDialog(CustomDialog.TypeOfDialog.DELETE_NOTES)
                .setTitleText(R.string.dialog_delete_title)
                .setPositiveButtonText(R.string.common_delete)
                .setNegativeButtonText(R.string.custom_dialog_button_cancel)
                .build()
                .show();
    }

    private void setFirebaseEvent() {
        if(firebaseAnalyticsUtils != null){
            firebaseAnalyticsUtils.makeDeleteContentAnalyticsEvent(
                    "PreviewPage",
                    "Delete Canceled",
                    0
            );
        }
    }

    private void deleteNoteFromGroup() {
        // Remove takes the note out of the group only. Delete sets deleteNoteFromDbInGroup and
        // opens the normal delete confirmation. The neutral button just dismisses.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_delete_title)
                .setMessage(R.string.delete_from_group_message)
                .setPositiveButton(R.string.remove_from_group, (dialog, which) -> removeNoteFromGroup())
                .setNegativeButton(R.string.common_delete, (dialog, which) -> {
                    deleteNoteFromDbInGroup = true;
                    deleteNote();
                })
                .setNeutralButton(R.string.common_cancel, (dialog, id) -> dialog.dismiss())
                .show();
    }

    private void removeNoteFromGroup() {
        NotesCollection groupCollection = databaseManager.getGroupCollection();
        if (groupCollection != null) {
            Note note = groupCollection.getNote(currentNotePos);
            String groupId = groupCollection.getGroupId();

            Group group = databaseManager.getGroupsManager().findGroupById(groupId);
            if (note != null && group != null) {
                // Finds the index by note identifier inside the group collection, then removes the
                // id from the group and saves the group through both managers.
                int notePos = groupCollection.findNoteIndexById(note.getIdentifier());
                groupCollection.removeItemAt(notePos);

                group.removeDocumentId(note.getIdentifier());
                databaseManager.getGroupsManager().saveGroup(group);
                databaseManager.updateGroup(group);

                adapter.notifyDataSetChanged();

                // If pages remain, the pager is clamped and currentNotePos re-read; otherwise the
                // screen closes.
                if(adapter.getCount() >  0){
                    updateCurrentItemIndex(currentNotePos);
                } else {
                    listener.finishActivity();
                }
            }

        }
    }

    private void deleteNoteFromDb() {
        if(firebaseAnalyticsUtils != null){
            firebaseAnalyticsUtils.makeDeleteContentAnalyticsEvent(
                    "PreviewPage",
                    "Delete Confirmed",
                    1
            );
        }
        // Removes by the pager's live position, not by currentNotePos.
        final int linearPagePosition = previewView.getCurrentPage();
        databaseManager.removeNoteForPosition(linearPagePosition);

        if (!databaseManager.hasNotes()) {
            listener.finishActivity();
        } else {
            // The index update is deferred 50 ms through a Handler on the current thread's looper,
            // so it runs after this call returns instead of immediately.
            new Handler().postDelayed(() -> updateCurrentItemIndex(linearPagePosition), 50);

            // Only deletes started from the group dialog also check whether the group still has
            // notes.
            if(deleteNoteFromDbInGroup){
                if(!databaseManager.hasNotesInGroup()){
                    listener.finishActivity();
                }
            }
        }
    }

    private void rotateCurrentItem() {
        // A rotation request is ignored while a rotation animation is running.
        if (previewView.isInRotationAnimation()) return;

        final Note note = adapter.getNoteForPosition(previewView.getCurrentPage());
        // The orientation is advanced clockwise before animating. onAnimationFailed turns it back
        // counter-clockwise, so a failed animation leaves the note unchanged.
        note.setOrientation(OrientationUtils.getNextOrientationCW(note.getOrientation()));
        // Reset recognized text before saving the note
        note.setRecognizedText(null);
        previewView.animateToCurrentNoteOrientation(note, adapter, new PreviewView.OnAnimationRotationFinishedListener() {
            @Override
            public void onAnimationFinishedSuccessful() {
                // After a successful animation the save is posted to the view's queue, and pending
                // background note updates are flagged.
                previewView.post(() -> {
                    databaseManager.saveNote(note, previewView.getCurrentPage());
                    appPreferences.setPendingBackgroundNoteUpdates(true);
                    if(firebaseAnalyticsUtils != null){
                        firebaseAnalyticsUtils.makePageRotateAnalyticsEvent(
                                "PreviewPage",
                                1
                        );
                    }
                });
            }

            @Override
            public void onAnimationFailed() {
                note.setOrientation(OrientationUtils.getNextOrientationCCW(
                        note.getOrientation())
                );
            }
        });
    }

    public void resetPageZoom() {
        previewView.resetCurrentPageZoom();
    }

    public void focusLastPage() {
        focusPage(-1);
    }

    public void focusPage(int position) {
        // Any out-of-range position, including -1 from focusLastPage, falls back to the last page.
        // With an empty adapter that fallback is -1.
        if (position < 0 || position >= adapter.getCount()) {
            position = adapter.getCount() - 1;
        }
        previewView.setCurrentPage(position);
    }

    private ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                isPageChanged = true;
                // The toolbar text is updated unless shouldDeletePreviousItem is set while
                // currentNotePos is 0.
                if (!shouldDeletePreviousItem || currentNotePos != 0) {
                    setToolbarTextViewText(position);
                }

                hideSemanticsOverlays();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //do nothing
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Settled-page work runs here: reset zoom on the previously current page,
                // optionally refresh the adapter, update currentNotePos and recompute
                // ink-to-action. Context menu items are re-enabled on every idle state.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (isPageChanged) {
                        isPageChanged = false;

                        previewView.resetZoomOfPreviousView(currentNotePos);

                        if (shouldDeletePreviousItem) {
                            shouldDeletePreviousItem = false;
                            adapter.notifyDataSetChanged();
                        }

                        currentNotePos = previewView.getCurrentPage();
                        initInkToAction();
                    }

                    previewView.enableContextMenuItems(true);
                    hasInkToAction = false;
                }
            }
        };
    }

    private void setToolbarTextViewText(int position) {
        // Only tablets show the toolbar text: the note's creation date and time, formatted for the
        // device locale by DateUtils.
        if (isTablet) {
            Note note = adapter.getNoteForPosition(position);
            long time = note.getCreationDate();

            String timeStamp = DateUtils.formatDateTime(
                    getContext(), time,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
            );

            previewView.setSelectedTextViewText(timeStamp);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Forwards configuration changes to the context menu manager only.
        contextMenuManager.onConfigurationChanged();
    }

    @Override
    public void saveState(Bundle bundle) {
        // Writes the page index, the dialog state and the export type, then dismisses any open
        // context menu dialog.
        bundle.putInt(SAVE_STATE_CURRENT_PAGE, currentNotePos);
        saveDialogState(bundle);
        bundle.putString(INTENT_CHOOSER_EXPORT_TYPE, exportType);

        contextMenuManager.dismissContextMenuDialog();
    }

    @Override
    public void restoreState(final Bundle savedInstances) {
        restoreDialogState(savedInstances);

        // A missing export type is restored as "".
        exportType = savedInstances.getString(INTENT_CHOOSER_EXPORT_TYPE, "");
    }

    private void refreshNote(int notePosition, final Note note) {
        if (notePosition >= 0 && notePosition < adapter.getCount()) {
            View itemView = previewView.getNotesViewPager().findViewWithTag("previewImage" + currentNotePos);
            previewView.refreshNote(adapter, currentNotePos, note, itemView);

            if (areMenuItemsDisabled) {
                areMenuItemsDisabled = false;
                previewView.enableContextMenuItems(true);
            }
        }
    }

    @Override
    public void onShouldShowDialog(CustomDialog.TypeOfDialog customDialog) {
        // Only a DELETE_NOTES request restarts the delete flow, including the group choice when a
        // group is shown.
        if (customDialog.equals(CustomDialog.TypeOfDialog.DELETE_NOTES)) {
            onDeleteClicked();
        }
    }

    @Override
    protected ExportAsTextListener getExportAsTextListener() {
        // The listener doubles as the export-as-text listener.
        return listener;
    }

    private void handleSmartpadError(FileTransferStatusEvent event) {
        // Only FAILED transfers clear the disabled flag and re-enable the menu items.
        if (event.getStatus() == FileTransferStatus.FAILED) {
            areMenuItemsDisabled = false;
            previewView.enableContextMenuItems(true);
        }
    }

    private void onSyncStatusChanged(CloudSyncStatus status) {
        // Closes the screen when a sync finishes and no pages are left.
        if (status == CloudSyncStatus.SYNCED && adapter.getCount() == 0) {
            listener.finishActivity();
        }
    }

    private void registerEventListeners(CompositeDisposable compositeDisposable) {
        // Registers on the main thread into the disposable container supplied by RxBusSubscriber.
        SmartpadBus.INSTANCE.registerEventMainThread(FileTransferStatusEvent.class, this::handleSmartpadError, compositeDisposable);
    }
}
