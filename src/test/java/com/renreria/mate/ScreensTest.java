/*
 * Drives four screens through Robolectric against a store that setUp reopens before each test: the
 * tag manager, adding notes to a group, text search against a StubServer, and live mode. Each test
 * first fills the store or the stub server and builds the activity with setup(). It then lays out
 * the screen's RecyclerView by hand so that rows exist, clicks, and checks the result intent, the
 * started intent or the store as reopened. The live-mode tests reach the activity only through the
 * EventBusProvider buses. They register a subscriber on the spark bus before the activity is
 * built, post on the stroke bus, and unregister in finally so that later tests do not get the
 * subscriber.
 */
package com.renreria.mate;

import static com.renreria.mate.FreshStore.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renreria.cloud.models.Group;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.ZushiCloudService;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.livemode.LiveModeStatusEvent;
import com.renreria.mate.event.livemode.NewPathEvent;
import com.renreria.mate.event.livemode.StartNewPageEvent;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.nimbus.authentication.NimbusAuthenticator;
import com.renreria.stubserver.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.renreria.mate.event.livemode.LiveModeErrorEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The screens the library starts: tag manager, adding notes to a group, text search, live mode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreensTest {

    /**
     * Store handle for the current test; it is replaced whenever setUp runs again, as the group
     * test does to read back what was saved.
     */
    private DatabaseManager db;

    @Before
    public void setUp() {
        // Reopened before every test, so each test starts from the store FreshStore.restart
        // returns rather than from notes an earlier test added.
        db = FreshStore.restart("");
    }

    /**
     * Stores a note with the given creation date and waits for the store's callback, so the note
     * exists before the caller goes on; the tests below rely on notes added with dates 1, 2 and 3
     * keeping that order.
     */
    private Note addNote(long date) throws InterruptedException {
        Note note = new Note(date, 0, 864, 1188);
        await(l -> db.addNote(note, l));
        return note;
    }

    @Test
    public void tagManagerListsTheStoresTagsAndReturnsThePickedOne() throws Exception {
        Note a = addNote(1), b = addNote(2);
        // Each note is tagged once, so the screen should find exactly two tags, work and Home.
        await(l -> db.updateNoteTags(a, Collections.singletonList("work"), Collections.<String>emptyList(), l));
        await(l -> db.updateNoteTags(b, Collections.singletonList("Home"), Collections.<String>emptyList(), l));

        TagManagerActivity activity = Robolectric.buildActivity(TagManagerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.tag_manager_recycler_view);
        // Measured and laid out by hand so the rows exist as children before they are counted; a
        // measure spec of 0 is unspecified, and 800 pixels of height leaves room for both rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        // Home is expected first, an order that would hold whether tags are ordered by character
        // code (H before w) or ignoring case.
        assertEquals("Home", ((TextView) list.getChildAt(0).findViewById(R.id.tag_manager_item_name)).getText().toString());
        // Picking the second row, work, should return that tag with RESULT_OK and close the
        // screen.
        list.getChildAt(1).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("work", shadowOf(activity).getResultIntent().getStringExtra("TagResult"));
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void addNotesToGroupStoresThePickedNotesInTheGroup() throws Exception {
        Note a = addNote(1), b = addNote(2), c = addNote(3);
        // Group g1 already holds a, so the screen offers only b and c.
        db.getGroupsManager().saveGroup(new Group("g1", "Trips", Collections.singletonList(a.getIdentifier())));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddNotesToGroupActivity.class)
                .putExtra("extraGroupId", "g1").putExtra("extraNewGroup", false);
        AddNotesToGroupActivity activity = Robolectric.buildActivity(AddNotesToGroupActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.add_notes_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        assertEquals(2, list.getChildCount()); // b and c: a is in the group already
        // The second offered row is c; picking it and saving should append c after a in the
        // group's documents.
        list.getChildAt(1).performClick();
        activity.findViewById(R.id.add_notes_btn_save).performClick();

        assertEquals("g1", shadowOf(activity).getResultIntent().getStringExtra("extraGroupId"));
        // Reopening the store checks that the group was written to it and was not only held by the
        // screen.
        setUp(); // the store as read again
        assertEquals(Arrays.asList(a.getIdentifier(), c.getIdentifier()),
                db.getGroupsManager().findGroupById("g1").getDocuments());
    }

    @Test
    public void textSearchListsTheNotesWhoseTextHoldsTheWords() throws Exception {
        // Port 0 lets the server take any free port.
        StubServer server = new StubServer();
        server.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Clearing the cached cloud service instance makes this test build a fresh one instead
            // of reusing one left by an earlier test.
            ReflectionHelpers.setStaticField(ZushiCloudService.class, "instance", null);
            // The token is written before the authenticator is initialised, so initialisation
            // finds it; commit writes synchronously.
            app.getSharedPreferences("nimbus.auth", Context.MODE_PRIVATE).edit().putString("token", "t").commit();
            NimbusAuthenticator.INSTANCE.init(app);
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            // The active network is given the internet capability so that the screen sees the
            // device as online.
            NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
            Note a = addNote(1), b = addNote(2);
            // The stub server's documentTexts map is keyed by these remote ids, with each text
            // stored under the locale key en_US.
            a.setNimbusId("doc-a");
            b.setNimbusId("doc-b");
            server.documentTexts.put("doc-a", new org.json.JSONObject().put("en_US", "shopping list"));
            server.documentTexts.put("doc-b", new org.json.JSONObject().put("en_US", "Red pen for the list"));

            TextSearchActivity activity = Robolectric.buildActivity(TextSearchActivity.class).setup().get();
            EditText field = activity.findViewById(R.id.text_search_field);
            // Two words separated by two spaces: only b's text holds both list and red (Red, so
            // case is ignored), while a's text lacks red, so exactly one result is expected.
            field.setText("list  red");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            RecyclerView list = activity.findViewById(R.id.text_search_recycler_view);
            // Results arrive asynchronously, so the test waits up to 100 rounds of 50 ms (five
            // seconds) for the adapter to fill, idling the main looper each round so that posted
            // results are applied.
            for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            assertEquals(1, list.getChildCount());
            assertEquals("Red pen for the list",
                    ((TextView) list.getChildAt(0).findViewById(R.id.text_search_result_text)).getText().toString());
            list.getChildAt(0).performClick();
            // The started activity gets b's position, 1, because a was added first.
            assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("currentNotePosition", -1));
        } finally {
            server.stop();
        }
    }

    /**
     * Records every LiveModeStatusEvent posted on the bus it is registered with, in order, so a
     * test can check which requests the screen sent.
     */
    public static class LiveModeRequests {
        final List<LiveModeStatusEvent> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(LiveModeStatusEvent event) {
            seen.add(event);
        }
    }

    /** What the pad's session answers a live-mode request while pages transfer (SparkController). */
    public static class TransferringSession {
        @Subscribe
        public void onEvent(LiveModeStatusEvent event) {
            // Only REQUEST_START is answered, with SYNC_IN_PROGRESS on the app bus rather than the
            // spark bus; EXIT and other statuses get no answer.
            if (event == LiveModeStatusEvent.REQUEST_START) EventBusProvider.getAppEventBus().post(LiveModeErrorEvent.SYNC_IN_PROGRESS);
        }
    }

    @Test
    public void liveModeRefusedWhilePagesTransferSaysSoAndCloses() {
        // The refusal subscriber goes on the spark bus before the activity is built, because the
        // start request is posted while setup runs and would otherwise go unanswered.
        EventBus sparkBus = EventBusProvider.getSparkCommunicationEventBus();
        TransferringSession session = new TransferringSession();
        sparkBus.register(session);
        ActivityController<LiveModeActivity> controller = Robolectric.buildActivity(LiveModeActivity.class).setup();
        try {
            // Runs the main-thread work queued by the error event, after which the screen should
            // have shown the sync toast and begun finishing.
            ShadowLooper.idleMainLooper();
            assertTrue(controller.get().isFinishing());
            assertEquals(controller.get().getString(R.string.live_mode_alert_sync_description), ShadowToast.getTextOfLatestToast());
        } finally {
            // Unregistering and destroying in finally keeps this subscriber and this activity off
            // the shared buses for later tests, even when an assertion fails.
            sparkBus.unregister(session);
            controller.destroy();
        }
    }

    @Test
    public void liveModeStartsTheSessionFollowsItsPagesAndLeavesIt() {
        EventBus sparkBus = EventBusProvider.getSparkCommunicationEventBus();
        LiveModeRequests requests = new LiveModeRequests();
        sparkBus.register(requests);
        ActivityController<LiveModeActivity> controller = Robolectric.buildActivity(LiveModeActivity.class).setup();
        try {
            LiveModeActivity activity = controller.get();
            // Building the screen sends exactly one request, the request to start.
            assertEquals(Collections.singletonList(LiveModeStatusEvent.REQUEST_START), requests.seen);

            EventBus strokeBus = EventBusProvider.getStrokeSerializerBus();
            // A sticky event stays on the bus after it is posted, so subscribers registered later
            // still receive it; the page event that follows should raise the saved-page count to
            // 1.
            strokeBus.postSticky(new NewPathEvent(new ArrayList<>()));
            strokeBus.post(new StartNewPageEvent());
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(R.string.live_mode_pages_saved, 1),
                    ((TextView) activity.findViewById(R.id.live_mode_pages)).getText().toString());

            activity.findViewById(R.id.live_mode_btn_close).performClick();
            // Closing sends EXIT after the start request, and the result tells the caller that a
            // new page was made.
            assertEquals(Arrays.asList(LiveModeStatusEvent.REQUEST_START, LiveModeStatusEvent.EXIT), requests.seen);
            assertEquals(true, shadowOf(activity).getResultIntent().getBooleanExtra("liveModeNewPage", false));
            assertEquals(true, activity.isFinishing());
        } finally {
            sparkBus.unregister(requests);
            controller.destroy();
            // Without this step the sticky path event would stay on the stroke bus and reach
            // subscribers in later tests.
            EventBusProvider.getStrokeSerializerBus().removeStickyEvent(NewPathEvent.class);
        }
    }
}
