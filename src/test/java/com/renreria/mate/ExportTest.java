/*
 * Drives the note preview's export, recognition and ink-to-action features against a StubServer on
 * a free port. setUp clears the static singletons of the database, cloud classes and FileProvider,
 * then writes an auth token and marks the network online. It also registers an ACTION_SEND target
 * and stores one note with a two-point stroke, whose cloud id doc-1 is set by hand. Each test
 * seeds the server's data for doc-1, works through PreviewActivity or the activity it starts, and
 * uses await to idle the main looper until a result shows. tearDown stops the server.
 */
package com.renreria.mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.cloud.manager.SyncListener;
import com.renreria.mate.cloud.ZushiCloudService;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.recognition.ExportAsTextActivity;
import com.renreria.nimbus.authentication.NimbusAuthenticator;
import com.renreria.stubserver.StubServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.function.Supplier;

import cloud.renreria.com.wacomcloud.cloud.CloudSingletons;
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud;

/**
 * What a note is turned into, from the preview, against the stand-in server: text, Office files,
 * video, PDF, images, ink-to-action and semantic ink.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class ExportTest {

    /**
     * RuntimeEnvironment supplies the test's Application, which is read when the test instance is
     * built.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final StubServer server = new StubServer();
    /**
     * Assigned in setUp only after DatabaseManager's static instance has been cleared, so it
     * belongs to this test's application.
     */
    private DatabaseManager db;

    /** A signed-in user, online, with one note synced as "doc-1" and a share target installed. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port.
        server.start(0);
        // Nulling these static fields makes the getInstance calls below create objects for this
        // test's application instead of reusing a previous test's.
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RenreriaCloud.class, "instance", null);
        ReflectionHelpers.setStaticField(CloudSingletons.class, "cloudStorageInstance", null);
        ReflectionHelpers.setStaticField(ZushiCloudService.class, "instance", null);
        // FileProvider keeps each authority's roots, and each test has its own files folder.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        RenreriaCloud.getCloudManager(app, false).setUserId("");
        db = DatabaseManager.getInstance(app);
        // commit() writes at once, so init reads the token. The value "t" is the key the socket
        // test maps to an account in server.sessions.
        app.getSharedPreferences("nimbus.auth", Context.MODE_PRIVATE).edit().putString("token", "t").commit();
        NimbusAuthenticator.INSTANCE.init(app);
        // The note below is given its cloud id by hand: no sync runs.
        com.renreria.mate.preferences.Preferences.getInkspaceAccountPreferences(app).setCloudSyncEnabled(false);
        // Giving the active network the internet capability makes the app's connectivity checks
        // report it as online.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // An activity with an ACTION_SEND filter for any MIME type in the default category gives
        // share intents something to resolve to.
        ComponentName target = new ComponentName("org.example.share", "org.example.share.Target");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);

        // The note is 100 by 120 units, which the PDF test expects back as the page size. With
        // stride 3 each point is three floats, so the six floats form two points at x 10 and x 90.
        Note note = new Note(1_000L, Surface.ROTATION_0, 100, 120);
        Layer layer = new Layer(note);
        layer.addStroke(new StrokeBuilder().setParent(layer).setInterval(0, 1).setColor(Color.BLACK).setWidth(Float.NaN)
                .setStride(3).setPoints(FloatBuffer.wrap(new float[]{10, 20, 4, 90, 20, 4})).setPointsSize(6).build());
        note.addLayer(layer);
        note.setNimbusId("doc-1");
        // addNote finishes on another thread and signals the locker. The loop waits again, up to
        // 10 s each time, until the listener reports that it has finished.
        Object locker = new Object();
        SyncListener<Note> listener = new SyncListener<>(locker);
        synchronized (locker) {
            db.addNote(note, listener);
            while (!listener.isFinished()) locker.wait(10000);
        }
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Polls up to 600 times, idling the main looper and sleeping 50 ms between tries, so it gives
     * up after about 30 s with an AssertionError. A null result means not yet, so callers map a
     * false condition to null.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Position 0 is the single note stored in setUp.
     */
    private Activity preview() {
        Intent intent = new Intent(app, PreviewActivity.class).putExtra(PreviewActivity.EXTRA_CURRENT_NOTE_POSITION, 0);
        Activity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Picks an item of the preview's export menu and waits for what the app sends out. */
    private Intent export(int item) throws InterruptedException {
        // Clicks share and idles the looper so the export dialog appears. It then clicks the item
        // in the latest dialog and waits for the next activity the app starts.
        preview().findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        return await(() -> shadowOf(app).getNextStartedActivity());
    }

    /** The file that a share chooser hands on, checked for its type. */
    private static File shared(Intent chooser, String type) {
        // The chooser wraps the real ACTION_SEND intent under EXTRA_INTENT. The file's path is the
        // first entry of the chooser's filenames extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(type, share.getType());
        return new File(share.getStringArrayListExtra("intentChooser.export.filenames").get(0));
    }

    @Test
    public void exportAsTextShowsTheRecognisedText() throws Exception {
        // Recognised text is keyed by the note's cloud id, then by language.
        server.documentTexts.put("doc-1", new JSONObject().put("en_US", "# event Team meeting 03-04-2024"));
        Intent intent = new Intent(app, ExportAsTextActivity.class).putStringArrayListExtra("note_ids",
                new java.util.ArrayList<>(java.util.Collections.singletonList(db.getNotesCollection().getNote(0).getIdentifier())));
        Activity activity = Robolectric.buildActivity(ExportAsTextActivity.class, intent).setup().get();
        TextView text = activity.findViewById(R.id.export_as_text_recognized_text);
        // The supplier returns null while the text view is empty, so await keeps polling until the
        // text arrives.
        assertEquals("# event Team meeting 03-04-2024", await(() -> text.getText().length() > 0 ? text.getText().toString() : null));
    }

    @Test
    public void aTextGivenToTheServerReachesItsNoteThroughTheSocket() throws Exception {
        // Maps the token written in setUp to an account, so the socket connection is accepted.
        server.sessions.put("t", "anna@example.org");
        new NimbusWebSocketService(app).connectNimbusWebSocket();
        // The PUT below is sent only after the server has counted an open socket, because the
        // change has to be pushed over that socket.
        await(() -> server.openedSockets.get() > 0 ? true : null);
        Thread.sleep(200);
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(System.getProperty("mate.server")
                + "/search/document-text-contents/doc-1").put(okhttp3.RequestBody.create("{\"en_US\": \"Call Anna\"}", null))
                .build()).execute().close();
        // getRecognizedText stays null until the pushed text reaches the stored note, so it can
        // serve directly as the await supplier.
        assertEquals("Call Anna", await(() -> db.getNotesCollection().getNote(0).getRecognizedText()));
    }

    @Test
    public void wordAndPowerPointExportsShareTheirFileWithTheNoteText() throws Exception {
        server.documentTexts.put("doc-1", new JSONObject().put("en_US", "Call Anna"));
        // export returns the chooser, and shared checks the MIME type and returns the written
        // file.
        File word = shared(export(R.id.library_overflow_menu_export_as_doc),
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        // Apache POI parses the exported file, and the extracted text must be the recognised text.
        try (XWPFDocument document = new XWPFDocument(new FileInputStream(word))) {
            assertEquals("Call Anna", new XWPFWordExtractor(document).getText().trim());
        }
        File slides = shared(export(R.id.library_overflow_menu_export_as_pptx),
                "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        try (XMLSlideShow show = new XMLSlideShow(new FileInputStream(slides))) {
            assertEquals(1, show.getSlides().size());
        }
    }

    @Test
    public void videoExportOpensTheVideoTheServerMade() throws Exception {
        server.documentTexts.put("doc-1", new JSONObject().put("en_US", "Call Anna"));
        // Video export starts ACTION_VIEW on a server URL instead of sharing a file.
        Intent view = export(R.id.library_overflow_menu_export_as_video);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (okhttp3.Response video = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(view.getDataString()).build()).execute()) {
            byte[] bytes = video.body().bytes();
            // In an ISO base media (MP4) file, bytes 4 to 7 hold the type of the first box, which
            // is "ftyp".
            assertEquals("ftyp", new String(bytes, 4, 4, "US-ASCII"));
        }
    }

    @Test
    public void pdfExportWritesThePageOfTheNote() throws Exception {
        File pdf = shared(export(R.id.library_overflow_menu_export_as_pdf), "application/pdf");
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(1, document.getNumberOfPages());
            // The media box matches the note's 100 by 120 size, so one note unit becomes one PDF
            // point.
            assertEquals(100, document.getPage(0).getMediaBox().getWidth(), 0.01);
            assertEquals(120, document.getPage(0).getMediaBox().getHeight(), 0.01);
            // At least one XObject on the page means the ink was placed as an image or form
            // object.
            assertTrue(document.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        }
    }

    @Test
    public void pngExportIsSharedAsPng() throws Exception {
        File png = shared(export(R.id.library_overflow_menu_export_as_png), "image/png");
        assertTrue(png.getName().endsWith(".png") && png.length() > 0);
    }

    /** The phone's calendar: keeps the rows it is given and answers each with its own uri. */
    public static class Calendar extends android.content.ContentProvider {
        /**
         * Inserted rows are kept in order. insert returns an id equal to the new row count, so the
         * first row gets id 1 and the second gets id 2.
         */
        final java.util.List<android.content.ContentValues> rows = new java.util.ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            rows.add(values);
            // The query is stripped before the id is appended, so the returned uri has the form
            // base/id.
            return android.content.ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), rows.size());
        }
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void inkToActionSendsTheEventAndSavesTheReminderOnItsDay() throws Exception {
        // Registering the provider under the calendar authority makes the app's calendar inserts
        // land in rows.
        Calendar calendar = Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        Note note = db.getNotesCollection().getNote(0);
        // Two hash-tagged entries in the recognised text become two rows in the action list.
        note.setRecognizedText("# event Team meeting 03-04-2024 # reminder Call Anna 05-04-2024");
        View button = preview().findViewById(R.id.btn_ink_to_action);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent started = await(() -> shadowOf(app).getNextStartedActivity());
        Activity actions = Robolectric.buildActivity(InkToActionActivity.class, started).setup().get();
        RecyclerView list = actions.findViewById(R.id.inkToActionRecyclerview);
        // Measuring and laying out at a fixed 480 by 1600 makes the RecyclerView create its child
        // views; without this, getChildAt would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        assertEquals(2, list.getAdapter().getItemCount());

        list.getChildAt(0).findViewById(R.id.setActionBtn).performClick();
        // The event row starts an ACTION_INSERT intent. Reading the day and month back from its
        // begin time shows that the first number of the date in the text is read as the day.
        Intent insert = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Team meeting 03-04-2024", insert.getStringExtra(CalendarContract.Events.TITLE));
        java.util.Calendar begin = java.util.Calendar.getInstance();
        begin.setTimeInMillis(insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(3, begin.get(java.util.Calendar.DAY_OF_MONTH));
        assertEquals(java.util.Calendar.APRIL, begin.get(java.util.Calendar.MONTH));

        list.getChildAt(1).findViewById(R.id.setActionBtn).performClick();
        // The reminder row opens ReminderActivity, and its overflow button saves to the calendar
        // provider.
        Activity reminder = Robolectric.buildActivity(ReminderActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        reminder.findViewById(R.id.btn_overflow).performClick();
        android.content.ContentValues saved = calendar.rows.get(0);
        // Row 0 is the event and row 1 is the reminder. An EVENT_ID of 1 is the id returned for
        // the first insert, so the reminder points at that event.
        assertEquals(1L, (long) calendar.rows.get(1).getAsLong(CalendarContract.Reminders.EVENT_ID));
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTimeInMillis(saved.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(5, day.get(java.util.Calendar.DAY_OF_MONTH));
        assertEquals(java.util.Calendar.APRIL, day.get(java.util.Calendar.MONTH));
    }

    /** The mail action of the ink-to-action list opens a chooser that holds the mail apps. */
    @Test
    public void inkToActionMailOffersTheMailApps() throws Exception {
        // Registers a mail app for ACTION_SENDTO with the mailto scheme, so the mail intent has an
        // app to resolve to.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter compose = new IntentFilter(Intent.ACTION_SENDTO);
        compose.addDataScheme("mailto");
        compose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, compose);
        db.getNotesCollection().getNote(0).setRecognizedText("# mail Call Anna");
        preview().findViewById(R.id.btn_ink_to_action).performClick();
        Intent started = await(() -> shadowOf(app).getNextStartedActivity());
        Activity actions = Robolectric.buildActivity(InkToActionActivity.class, started).setup().get();
        RecyclerView list = actions.findViewById(R.id.inkToActionRecyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);

        list.getChildAt(0).findViewById(R.id.setActionBtn).performClick();

        // The chooser's EXTRA_INTENT is the mail intent. A non-empty query result shows that it
        // resolves to the registered mail app.
        Intent mailIntent = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Call Anna", mailIntent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(app.getPackageManager().queryIntentActivities(mailIntent, 0).isEmpty());
    }

    @Test
    public void semanticInkShowsTheGivenEntitiesAsTabsWithTheirArticle() throws Exception {
        // The article file is written to a temporary folder, which the mate.encyclopedia property
        // points to. Eighty repeated sentences make it long enough to scroll.
        File articles = Files.createTempDirectory("encyclopedia").toFile();
        String article = "Anna is a given name." + new String(new char[80]).replace("\0", " It is a name.");
        Files.write(new File(articles, "Anna.txt").toPath(), article.getBytes("UTF-8"));
        System.setProperty("mate.encyclopedia", articles.getPath());
        server.documentTexts.put("doc-1", new JSONObject().put("en_US", "Call Anna"));
        // Stores one PERSON entity with its bounding box for doc-1 on the server, for the preview
        // to load.
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(System.getProperty("mate.server") + "/semantic-entities/doc-1")
                .put(okhttp3.RequestBody.create("[{\"label\":\"Anna\",\"abstract\":\"Anna\",\"relevantConcept\":\"PERSON\",\"boundingBox\":"
                        + "{\"x\":10,\"y\":10,\"width\":50,\"height\":20}}]", null)).build()).execute().close();
        Activity activity = preview();
        activity.findViewById(R.id.btn_semantic_ink).performClick();
        TabLayout tabs = activity.findViewById(R.id.semanticTabs);
        await(() -> tabs.getVisibility() == View.VISIBLE ? tabs : null);
        // One tab for all entities plus one for the person concept.
        assertEquals(2, tabs.getTabCount());   // all, person

        // A tap on the entity's frame shows its article.
        com.renreria.mate.view.OverlayPhotoViewContainer page = ((com.renreria.mate.view.PreviewView)
                activity.findViewById(R.id.view_preview)).getOverlayViewForPage(0);
        // Reads the first overlay's rect by reflection and converts it with toViewRect to view
        // coordinates, so the tap lands at the centre of the entity's frame.
        Object overlay = ReflectionHelpers.<java.util.List<?>>getField(page, "overlays").get(0);
        android.graphics.RectF frame = ReflectionHelpers.callInstanceMethod(page, "toViewRect",
                ReflectionHelpers.ClassParameter.from(android.graphics.RectF.class, ReflectionHelpers.getField(overlay, "rect")));
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, frame.centerX(), frame.centerY(), 0));
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, frame.centerX(), frame.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(activity.findViewById(R.id.semantic_details)).contains("Anna is a given name."));

        // The sheet peeks on a phone; dragged up, it shows in full.
        View sheet = activity.findViewById(R.id.bottom_sheet);
        // A positive translation means the sheet sits partly below its open position.
        assertTrue(sheet.getTranslationY() > 0);
        // DOWN at y 60, then moves to 40 and 20, drag the sheet 40 px upward.
        for (int y : new int[]{60, 40, 20}) {
            sheet.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, y == 60 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, sheet.getTranslationY(), 0f);

        // Open, its long article scrolls under a finger to its last line and the link.
        View details = (View) activity.findViewById(R.id.semantic_details).getParent();
        assertTrue(details.canScrollVertically(1));
        // DOWN at 400, moves through 150 and -150 to -400, then UP. The event times are 1000 ms
        // apart. Afterwards canScrollVertically(1) must be false, meaning the content is scrolled
        // to its end.
        int[] ys = {400, 150, -150, -400, -400};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == ys.length - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            sheet.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1000L * i, action, 10, ys[i], 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(details.canScrollVertically(1));
    }

    /**
     * Joins the text of every TextView below the view, one per line, depth first. A view that is
     * neither a TextView nor a ViewGroup adds an empty string.
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            all.append(text(((android.view.ViewGroup) view).getChildAt(i))).append('\n');
        }
        return all.toString();
    }
}
