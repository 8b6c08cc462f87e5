/*
 * Robolectric tests drive LibraryActivity against the note store kept in the app's files. The
 * freshStore step gives each test new cloud and store singletons and drops any sticky
 * SyncStatusEvent from the app event bus, so a new activity is not handed one posted in an earlier
 * test. A test writes notes first, through save or the cloud manager, and waits for each
 * transaction before it builds the activity. It then idles the main looper, clicks views by id,
 * and reads the started intents, the dialog on show or the store's collections. Work that finishes
 * on other threads is awaited by loops that sleep and idle the looper a bounded number of times.
 */
package com.renreria.mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl;
import com.renreria.mate.dialog.LibraryDialogFragment;
import com.renreria.mate.enums.DialogType;
import com.renreria.mate.event.cloud.SyncStatusEvent;
import com.renreria.mate.model.Stroke;
import com.renreria.mate.model.StrokeSerializer;
import com.renreria.mate.numbuscloud.CloudSynchronizationService.SyncResult;
import com.renreria.mate.numbuscloud.result.CloudResult;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.persistence.PathResolver;
import com.renreria.mate.persistence.Persistence;
import com.renreria.mate.persistence.PersistenceManager;
import com.renreria.mate.persistence.SQLPersistenceManager;
import com.renreria.smartpad.enums.DeviceType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.FloatBuffer;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import cloud.renreria.com.wacomcloud.manager.RenreriaCloud;

/**
 * Native graphics mode makes Bitmap drawing real, so the thumbnail test can read inked and white
 * pixels with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryActivityTest {

    /** The cloud and note-store singletons outlive a test: each test starts on fresh ones. */
    @Before
    public void freshStore() {
        FreshStore.restart("");
        // A sticky event stays on the bus after it is posted, so it is removed here; otherwise a
        // new subscriber would receive it.
        com.renreria.mate.controller.EventBusProvider.getAppEventBus().removeStickyEvent(SyncStatusEvent.class);
    }

    /** Runs the main looper until the condition holds (work of other threads posts to it). */
    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of a 20 ms sleep plus an idle, so about four seconds. The loop
        // returns quietly when the condition never holds, and the assertion after the call then
        // fails instead.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Runs the tasks that other threads have posted to the main looper since the last
            // round; without it their results never reach the views.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds an unrotated 864 by 1188 note with one layer and no strokes. It blocks in
     * FreshStore.await until addNote's transaction completes, so the store already holds the note
     * when the activity reads the library.
     */
    private static void save(DatabaseManager db, long creationDate) throws InterruptedException {
        Note note = new Note(creationDate, 0, 864, 1188);
        note.addLayer(new Layer(note, Collections.emptyList()));
        FreshStore.await(l -> db.addNote(note, l));
    }

    @Test
    public void listsTheNotesInCreationOrderAndOpensTheClickedOne() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // first is earlier than second and is saved first, so row 0 must show first's date and row
        // 1 second's.
        long first = 1_000_000_000_000L, second = 1_600_000_000_000L;
        save(db, first);
        save(db, second);

        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Lets the adapter bind its rows before the child views are counted and read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        // The expected texts use DateFormat with a MEDIUM date and a SHORT time in the default
        // locale, so they match whatever locale the test runs in.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        assertEquals(2, list.getChildCount());
        assertEquals(format.format(new Date(first)), ((TextView) list.getChildAt(0).findViewById(R.id.library_item_date)).getText().toString());
        assertEquals(format.format(new Date(second)), ((TextView) list.getChildAt(1).findViewById(R.id.library_item_date)).getText().toString());

        // Advances the looper clock one second, running the delayed work posted until then, before
        // the row is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        // The clicked row is at position 1, so the started intent must carry 1; -1 is returned
        // only when the extra is missing.
        assertEquals(1, started.getIntExtra("currentNotePosition", -1));
    }

    /** After the first download, once its previews are drawn, the library offers Search and Tags and shows the sync done. */
    @Test
    public void theFirstSyncOffersSearchAndTagsOnceItsPreviewsAreDrawn() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Before any sync has finished, the tag manager button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_tag_manager).getVisibility());

        // Reports a finished, successful sync straight to the scheduler with SyncResult(true,
        // false), so no network is used.
        CloudSyncSchedulerImpl.Companion.getInstance(activity).onSyncFinished(CloudResult.Companion.success(new SyncResult(true, false)));
        // The buttons change in work posted to the main looper, so the test polls until the tag
        // manager button shows.
        idleUntil(() -> activity.findViewById(R.id.btn_tag_manager).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_tag_manager).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_search).getVisibility());
        // The account button's activated state is how the library marks the sync as done.
        assertEquals(true, activity.findViewById(R.id.btn_inkspace_options).isActivated());
    }

    /** Notes a sync downloads, kept in the server's order, are shown by date, with no empty-library text over them. */
    @Test
    public void notesASyncDownloadsShowByDateWithNoEmptyText() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // march is the later date but is added first, so the server's order is march then january.
        // Sorted by date, row 0 must be january.
        long march = 1_710_000_000_000L, january = 1_705_000_000_000L;
        for (long date : new long[]{march, january}) {
            Note note = new Note(date, 0, 864, 1188);
            note.addLayer(new Layer(note, Collections.emptyList()));
            // Writes through the cloud manager rather than DatabaseManager, as a sync does. The
            // library is then reloaded explicitly before anything is read.
            FreshStore.await(l -> RenreriaCloud.getCloudManager(activity, false).add(note, l));
        }

        // A one-element array, because the lambda below cannot assign a local variable; the
        // reload's callback sets it.
        boolean[] read = {false};
        // The callback may arrive after looper work, so idleUntil polls for it.
        DatabaseManager.getInstance(activity).reloadLibrary(() -> read[0] = true);
        idleUntil(() -> read[0]);
        // Once notes are present, the empty-library layout must be gone.
        assertEquals(View.GONE, activity.findViewById(R.id.library_empty_layout).getVisibility());
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        assertEquals(format.format(new Date(january)), ((TextView) list.getChildAt(0).findViewById(R.id.library_item_date)).getText().toString());
        assertEquals(format.format(new Date(march)), ((TextView) list.getChildAt(1).findViewById(R.id.library_item_date)).getText().toString());
    }

    /**
     * Clicks, then runs one second of looper time, so any dialog or view change the click posts is
     * in place before the next step.
     */
    private static void click(LibraryActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Selection mode is entered from the overflow menu, which is a dialog; its select item is
     * clicked in the latest dialog.
     */
    private static void enterSelectionMode(LibraryActivity activity) {
        click(activity, R.id.btn_overflow);
        clickInDialog(R.id.library_overflow_menu_select);
    }

    /**
     * Selection mode, left once and entered again with no menu over the notes: two notes are picked
     * and deleted once the dialog is confirmed, not when it is cancelled.
     */
    @Test
    public void selectionModeDeletesTheSelectedNotesOnlyWhenConfirmed() throws Exception {
        // Three notes; rows 0 and 2 are picked below, so only the middle note, 1_100_000_000_000L,
        // must survive the delete.
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        save(db, 1_000_000_000_000L);
        save(db, 1_100_000_000_000L);
        save(db, 1_200_000_000_000L);
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);

        enterSelectionMode(activity);
        // Closing and entering again checks that a second entry leaves no overflow menu showing
        // over the notes.
        click(activity, R.id.btn_close);
        enterSelectionMode(activity);
        // The latest dialog is the overflow menu of the second entry, which must have closed once
        // select was clicked.
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        // Lets both selection clicks take effect before delete is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        click(activity, R.id.btn_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The negative button cancels, so all three notes stay in the store.
        dialog.findViewById(R.id.custom_dialog_negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, db.getNotesCollection().size());

        click(activity, R.id.btn_delete);
        // The positive button confirms, and one second of looper time is run for the delete to
        // reach the store and the adapter.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only the middle note is left, and the adapter lists just it.
        assertEquals(1, db.getNotesCollection().size());
        assertEquals(1_100_000_000_000L, db.getNotesCollection().getNote(0).getCreationDate());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** The tag manager's rename and delete reach every note carrying the tag, and the tag list. */
    @Test
    public void renamedAndDeletedTagsChangeTheirNotes() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        save(db, 1_000_000_000_000L);
        save(db, 1_100_000_000_000L);
        // Tags the notes at positions 0 and 1 with a null listener. The assertions follow at once,
        // so the in-memory tags must change before each call returns.
        db.applyTagToNotes("Work", java.util.Arrays.asList(0, 1), null);

        db.renameTag("Work", "Office", null);
        // The rename replaces the tag in the tag list, not only on the notes.
        assertEquals(java.util.Collections.singleton("Office"), db.getTagsHolder().getTags());
        assertEquals(true, db.getNotesCollection().getNote(1).containsTag("Office"));

        db.deleteTag("Office", null);
        assertEquals(0, db.getTagsHolder().getTags().size());
        // Note 1 was checked after the rename and note 0 after the delete, so each step is checked
        // on one of the two tagged notes.
        assertEquals(false, db.getNotesCollection().getNote(0).containsTag("Office"));
    }

    /** A group made from the add tile is kept in the note store and opens in the grid with its notes. */
    @Test
    public void aGroupOpensWithItsNotes() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        save(db, 1_000_000_000_000L);
        save(db, 1_100_000_000_000L);
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The group holds only the second note's identifier, so the opened grid must list one item
        // although the library has two.
        String second = db.getNotesCollection().getNote(1).getIdentifier();
        db.getGroupsManager().saveGroup(new com.renreria.cloud.models.Group("g1", "Trip", java.util.Collections.singletonList(second)));

        // Opens the group by publishing the event on LibraryBus rather than by clicking a tile.
        com.renreria.mate.event.rxbus.LibraryBus.INSTANCE.publish(new com.renreria.mate.event.rxbus.OpenGroupEvent("g1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Trip", ((TextView) activity.findViewById(R.id.library_group_title)).getText().toString());
    }

    /**
     * A note turned a quarter is drawn for its square cell, turned: its long side the cell's size,
     * its horizontal stroke at mid-height upright in the middle, inked.
     */
    @Test
    public void aTurnedNotesThumbnailIsDrawnAtItsCellsSize() throws Exception {
        // The note is 592 wide and 864 tall with a quarter turn. The stroke runs along y = 432,
        // half of 864. Turned, the note is 864 by 592, so its long side fills the cell's width.
        Note note = new Note(1_000L, android.view.Surface.ROTATION_90, 592, 864);
        Layer layer = new Layer(note);
        // Stride 2 reads the four floats as two x, y points: (100, 432) and (500, 432).
        layer.addStroke(new StrokeBuilder().setParent(layer).setStride(2).setWidth(2).setColor(Color.BLACK)
                .setPoints(FloatBuffer.wrap(new float[]{100, 432, 500, 432})).setPointsSize(4).build());
        note.addLayer(layer);
        FreshStore.await(l -> DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).addNote(note, l));
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ImageView thumb = ((RecyclerView) activity.findViewById(R.id.library_recycler_view)).getChildAt(0).findViewById(R.id.img_file_thumb);
        // The thumbnail is drawn asynchronously. The loop polls up to 100 times, 20 ms apart,
        // until the ImageView holds a BitmapDrawable.
        for (int i = 0; i < 100 && !(thumb.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Bitmap bitmap = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // The cell is square, so its layout height is the cell's size. For example, with size 432
        // the bitmap is 432 by round(592 * 432 / 864) = 296. The turned stroke crosses x = 216 at
        // y = 150, which must be inked, while x = 108 on that row must stay white.
        int size = thumb.getLayoutParams().height;
        assertEquals(size, bitmap.getWidth());
        assertEquals(Math.round(592f * size / 864), bitmap.getHeight());
        assertNotEquals(Color.WHITE, bitmap.getPixel(size / 2, Math.round(300f * size / 864)));
        assertEquals(Color.WHITE, bitmap.getPixel(size / 4, Math.round(300f * size / 864)));
    }

    /** The type that the Library's dialog on show was made for. */
    private static DialogType shownDialogType(LibraryActivity activity) {
        // The dialog fragment is looked up by its class name as tag. null means no
        // LibraryDialogFragment is on show; otherwise its type is read back from its "type"
        // argument.
        LibraryDialogFragment dialog = (LibraryDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LibraryDialogFragment.class.getName());
        return dialog == null ? null : (DialogType) dialog.requireArguments().getSerializable("type");
    }

    /** An older version's settings and note store, as an app update finds them, on fresh singletons. */
    private static android.app.Application olderInstall(String version) {
        // These preference, persistence and path singletons are cleared so that each one rereads
        // the files written here and the older store set up after this call.
        ReflectionHelpers.setStaticField(com.renreria.mate.preferences.AppPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(com.renreria.mate.persistence.AppPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(SQLPersistenceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PathResolver.class, "instance", null);
        ReflectionHelpers.setStaticField(PersistenceManager.class, "instance", null);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Writes the given whatsNewVersion and sets the flag keyed "showWhatsNew 4.5.0" to false,
        // in the app's "<package>.pref" preferences. commit writes synchronously, so the next
        // activity reads these values.
        app.getSharedPreferences(app.getPackageName() + ".pref", 0).edit()
                .putString("whatsNewVersion", version).putBoolean("showWhatsNew 4.5.0", false).commit();
        return app;
    }

    /**
     * Acts on the most recently created dialog, then runs one second of looper time so the next
     * dialog can appear.
     */
    private static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** An upgraded user sees What's New once (again if the app was left while it showed); after it the later dialogs can come. */
    @Test
    public void whatsNewShowsOnceToAnUpgradedUser() throws Exception {
        android.app.Application app = olderInstall("4.4.0");
        // The first launch is torn down while What's New shows, so the next launch must show it
        // again.
        Robolectric.buildActivity(LibraryActivity.class).setup().pause().stop().destroy();
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DialogType.WHATS_NEW, shownDialogType(activity));
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing());
        // Closes What's New, then clicks the data migration dialog's button that follows it.
        clickInDialog(R.id.btn_neg_whats_new_no_user);
        clickInDialog(R.id.btn_data_migration_requested);

        // A third launch, after which the stored preference must say What's New is no longer due.
        Robolectric.buildActivity(LibraryActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(false, com.renreria.mate.preferences.Preferences.getAppPreferences(app).shouldDisplayWhatsNew());
    }

    /** The notes an older version kept in its store come into the Library, strokes and all. */
    @Test
    public void olderStoresNotesAreMigratedIntoTheLibrary() throws Exception {
        // An install older than the one above, whose note sits in the older persistence store.
        android.app.Application app = olderInstall("2.3.5");
        com.renreria.mate.persistence.Note older = new com.renreria.mate.persistence.Note(1_000_000_000_000L, 0);
        // The older note gets its file URIs first, so its strokes can be written at its vectors
        // URI before the note is saved.
        PathResolver.getInstance(app).setUris(older);
        new StrokeSerializer().serialize(PathResolver.getInstance(app).getAbsoluteUri(older.getVectorsUri()),
                Collections.singletonList(new Stroke(FloatBuffer.wrap(new float[]{50, 10, 6, 50, 90, 6}), 3, 0, 1)));
        // Saving through the older Persistence manager gives the migration exactly one note to
        // find.
        Persistence.getManager(app).save(older);

        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        clickInDialog(R.id.btn_neg_whats_new_no_user);
        clickInDialog(R.id.btn_data_migration_requested);
        // Migration runs off the main looper; the loop polls up to 200 times, 20 ms apart, until
        // the completed dialog shows.
        for (int i = 0; i < 200 && shownDialogType(activity) != DialogType.DATA_MIGRATION_COMPLETED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        DatabaseManager db = DatabaseManager.getInstance(app);
        // The migrated note keeps its creation date and its one stroke, and the library's adapter
        // lists it.
        assertEquals(1, db.getNotesCollection().size());
        Note note = db.getNotesCollection().getNote(0);
        assertEquals(1_000_000_000_000L, note.getCreationDate());
        assertEquals(1, db.getStrokes(note).size());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.library_recycler_view)).getAdapter().getItemCount());
        assertEquals(DialogType.DATA_MIGRATION_COMPLETED, shownDialogType(activity));
    }

    /** Each dialog shows what it was made for, though another was made after it. */
    @Test
    public void eachDialogKeepsWhatItWasMadeFor() {
        // Two dialogs of each kind are made, and only the first of each is shown. The first must
        // still carry its own arguments: the "Trip" title, and the LED_TIPS dialog's cancel on
        // touch outside.
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        com.renreria.mate.dialog.InAppMessageDialogFragment message = com.renreria.mate.dialog.InAppMessageDialogFragment.newInstance("Trip", "Packed");
        com.renreria.mate.dialog.InAppMessageDialogFragment.newInstance("Sale", "Today");
        LibraryDialogFragment tips = LibraryDialogFragment.newInstance(DialogType.LED_TIPS);
        LibraryDialogFragment.newInstance(DialogType.WHATS_NEW);

        message.show(activity.getSupportFragmentManager(), "message");
        tips.show(activity.getSupportFragmentManager(), "tips");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Trip", ((TextView) message.requireView().findViewById(R.id.inapp_message_dialog_title)).getText().toString());
        assertEquals(true, shadowOf(tips.requireDialog()).isCancelableOnTouchOutside());
    }

    /** Signed out, the account button offers the sign-in dialog; once signed in there, the account page opens. */
    @Test
    public void accountButtonSignedOutOffersSignInThenTheAccountPage() {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With no user set by FreshStore.restart in freshStore, the account button must show the
        // sign-in dialog.
        click(activity, R.id.btn_inkspace_options);
        assertEquals(DialogType.INK_SPACE_LOGIN, shownDialogType(activity));
        clickInDialog(R.id.btn_inkspace_login);

        Intent signIn = shadowOf(activity).getNextStartedActivity();
        // The sign-in is stored in the nimbus.auth preferences before RESULT_OK is delivered, so
        // the result handling finds a signed-in user.
        activity.getSharedPreferences("nimbus.auth", 0).edit().putString("token", "t-1").putString("userId", "ana").commit();
        shadowOf(activity).receiveResult(signIn, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // After sign-in, the started settings activity opens at the settings_my_inkspace section.
        assertEquals("settings_my_inkspace", shadowOf(activity).getNextStartedActivity().getStringExtra("settings_section"));
    }

    /** The live-mode button is a tablet's, for a pad with live mode: it leads to live mode. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void liveModeButtonOnATabletLeadsToLiveMode() {
        // The DevicePreferences singleton is cleared so the VIPER device type goes to a fresh
        // instance. It is cleared again after the launch, so a later test does not keep this
        // device type.
        ReflectionHelpers.setStaticField(DevicePreferences.class, "instance", null);
        Preferences.getDevicePreferences(RuntimeEnvironment.getApplication()).setDeviceType(DeviceType.VIPER);
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ReflectionHelpers.setStaticField(DevicePreferences.class, "instance", null);
        // The sw600dp qualifier gives a tablet screen, and with this device type the live-mode
        // button is shown.
        assertEquals(true, activity.findViewById(R.id.btn_live_mode).isShown());
        click(activity, R.id.btn_live_mode);
        assertEquals("LiveMode", shadowOf(activity).getNextStartedActivity().getStringExtra("extraNavigateTo"));
    }
}
