/*
 * Runs whole sync passes of a local note store against an in-process server that keeps documents
 * per account email. The tests cover uploads, restores into an empty store, tag changes,
 * deletions, version conflicts, the end of the initial download and session expiry. Each test
 * starts the server and registers a session token that the auth preferences also hold. It switches
 * off automatic sync, so only explicit sync calls run. restart clears the store singletons to act
 * as a new process, and the user id it is given picks the store opened, so a different id acts as
 * a cleared install of the same account.
 */
package com.renreria.mate.numbuscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.renreria.ink.rasterization.BlendMode;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl;
import com.renreria.mate.numbuscloud.result.CloudError;
import com.renreria.mate.numbuscloud.result.CloudResult;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.Preferences;
import com.renreria.nimbus.authentication.NimbusAuthenticator;
import com.renreria.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.FloatBuffer;
import java.util.Map;

import cloud.renreria.com.wacomcloud.cloud.CloudSingletons;
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

/**
 * Sync of a signed-in account's notes with the stand-in Nimbus document service, run the way the
 * sync worker runs it (CloudSynchronizationService over CloudStorage and DocumentStorage).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudSyncTest {

    private final StubServer server = new StubServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        server.start(0);
        app = RuntimeEnvironment.getApplication();
        // The server accepts this token for the account's email, and kept() later reads the
        // documents stored under that email; clearing this map makes the server reject the token.
        server.sessions.put("token-1", "anna@example.org");
        // The token, user id and email are committed synchronously before the authenticator is
        // initialised just below.
        app.getSharedPreferences("nimbus.auth", Context.MODE_PRIVATE).edit().putString("token", "token-1")
                .putString("userId", "anna").putString("email", "anna@example.org").commit();
        NimbusAuthenticator.INSTANCE.init(app);
        // The test runs each sync itself.
        Preferences.getInkspaceAccountPreferences(app).setCloudSyncEnabled(false);
        restart("anna");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** A fresh app process on the store kept in the app's files, the account's own. */
    private DatabaseManager restart(String storeUser) {
        // Nulling these static singletons makes the next getInstance and getCloudManager calls
        // build new objects over the stored data, as a new process would; any left in place would
        // carry in-memory state across the restart.
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RenreriaCloud.class, "instance", null);
        ReflectionHelpers.setStaticField(CloudSingletons.class, "cloudStorageInstance", null);
        // The user id is set before DatabaseManager is created, and it selects the store that
        // opens, so each distinct storeUser keeps its own notes.
        RenreriaCloud.getCloudManager(app, false).setUserId(storeUser);
        return DatabaseManager.getInstance(app);
    }

    private CloudResult<CloudSynchronizationService.SyncResult> sync(String storeUser) throws Exception {
        // The local documents are listed from this storage and passed in with it, and the sync
        // blocks the test thread until it finishes on the IO dispatcher.
        DocumentStorage documentStorage = new DocumentStorage(app, storeUser);
        return BuildersKt.runBlocking(Dispatchers.getIO(), (scope, continuation) ->
                new CloudSynchronizationService(new CloudStorage()).sync(documentStorage.getLocalDocumentInfos(), documentStorage, continuation));
    }

    private Note addNote(DatabaseManager db, float... xy) throws Exception {
        Note note = new Note(1000, 0, 864, 1188);
        Layer layer = new Layer(note);
        // Stride 2 turns the floats into x,y pairs: 10, 20, 30, 40 is two points, and the restore
        // test later expects 30 at index 2, the second point's x.
        layer.addStroke(new StrokeBuilder().setParent(layer).setInterval(0, 1).setBlendMode(BlendMode.BLENDMODE_NORMAL)
                .setColor(0xff112233).setWidth(2.5f).setStride(2).setPoints(FloatBuffer.wrap(xy)).setPointsSize(xy.length).build());
        note.addLayer(layer);
        java.util.concurrent.CompletableFuture<Boolean> done = new java.util.concurrent.CompletableFuture<>();
        // addNote reports on a callback; the future blocks until it runs, and the assert fails the
        // test if the save reports failure.
        db.addNote(note, (result, success) -> done.complete(success));
        assertTrue(done.get());
        return note;
    }

    private Map<String, JSONObject> kept() {
        // Documents the server holds for the account, keyed by cloud id.
        return server.nimbusDocuments.documents.get("anna@example.org");
    }

    @Test
    public void notesUploadAndGetTheirCloudIds() throws Exception {
        DatabaseManager db = restart("anna");
        for (int i = 0; i < 21; i++) { // one more than a batch
            addNote(db, 10, 20, 30, 40);
        }

        assertTrue(sync("anna").isSuccess());

        // All 21 notes arrive, so crossing the batch boundary neither drops nor duplicates a note.
        assertEquals(21, kept().size());
        // Index 20 is the last note added, the one past the first batch; reading it after a
        // restart shows its cloud id was stored, and its server copy is at version 1.
        Note stored = restart("anna").getNotesCollection().getNote(20);
        assertNotNull(stored.getNimbusId());
        assertEquals(1, kept().get(stored.getNimbusId()).getInt("versionNumber"));
    }

    @Test
    public void aFreshInstallOfTheAccountGetsTheNotesBackWithTheirStrokes() throws Exception {
        addNote(restart("anna"), 10, 20, 30, 40);
        assertTrue(sync("anna").isSuccess());

        // A new, empty store (the app's data cleared) of the same account.
        DatabaseManager fresh = restart("anna-fresh");
        assertEquals(0, fresh.getNotesCollection().size());
        assertTrue(sync("anna-fresh").isSuccess());

        Note restored = restart("anna-fresh").getNotesCollection().getNote(0);
        // The server holds one document, so its key must be the id the restored note carries.
        assertEquals(kept().keySet().iterator().next(), restored.getNimbusId());
        java.util.List<com.renreria.mate.cloud.manager.Stroke> strokes = DatabaseManager.getInstance(app).getStrokes(restored);
        assertEquals(1, strokes.size());
        // Index 2 is the second point's x, so the point data came back and not only the note's
        // metadata.
        assertEquals(30f, strokes.get(0).getPoints().get(2), 0f);
    }

    /** The app's clock moves on (a user acts a while after a sync). */
    private static void later() {
        // Moves the main looper's clock one second ahead and runs the tasks that fall due.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void tagsGivenAndRenamedReachTheCloudAndComeBackOnAFreshInstall() throws Exception {
        addNote(restart("anna"), 10, 20, 30, 40);
        assertTrue(sync("anna").isSuccess());
        DatabaseManager db = restart("anna");
        later();
        // FreshStore.await blocks until the tagging of note 0 reports back through its listener.
        com.renreria.mate.FreshStore.await(l -> db.applyTagToNotes("Work", java.util.Collections.singletonList(0), l));
        assertTrue(sync("anna").isSuccess());
        // The tag travels inside the document's data string.
        assertTrue(kept().values().iterator().next().getString("data").contains("Work"));
        later();
        com.renreria.mate.FreshStore.await(l -> restart("anna").renameTag("Work", "Office", l));
        assertTrue(sync("anna").isSuccess());
        // The rename updates the note's one document instead of adding a second.
        assertEquals(1, kept().size());

        restart("anna-fresh");
        assertTrue(sync("anna-fresh").isSuccess());
        DatabaseManager fresh = restart("anna-fresh");
        // Equality with a one-element set means the fresh store has the new name, on the note and
        // in the tag list, and the old name in neither.
        assertEquals(java.util.Collections.singleton("Office"), fresh.getNotesCollection().getNote(0).getTags());
        assertEquals(java.util.Collections.singleton("Office"), fresh.getTagsHolder().getTags());
    }

    @Test
    public void aNoteDeletedOnTheDeviceIsDeletedOnTheServer() throws Exception {
        DatabaseManager db = restart("anna");
        addNote(db, 10, 20, 30, 40);
        addNote(db, 50, 60, 70, 80);
        assertTrue(sync("anna").isSuccess());
        db = restart("anna");
        // Note 1 stays, so its cloud id must be the only key left on the server once note 0 is
        // removed and synced.
        String kept = db.getNotesCollection().getNote(1).getNimbusId();

        java.util.concurrent.CompletableFuture<Boolean> done = new java.util.concurrent.CompletableFuture<>();
        db.removeNotes(java.util.Collections.singletonList(0), (result, success) -> done.complete(success));
        assertTrue(done.get());
        assertTrue(sync("anna").isSuccess());

        assertEquals(java.util.Collections.singleton(kept), kept().keySet());
    }

    /**
     * The note was changed here and, meanwhile, its cloud copy on another device: both versions are
     * kept, each under its own cloud id, and the change made here stays in its note.
     */
    @Test
    public void aNoteChangedHereAndOnAnotherDeviceKeepsBothVersions() throws Exception {
        addNote(restart("anna"), 10, 20, 30, 40);
        assertTrue(sync("anna").isSuccess());
        // Another device of the account changed the cloud copy.
        JSONObject cloudCopy = kept().values().iterator().next();
        // Raising the version number on the server copy is how the test models an edit made
        // elsewhere, putting that copy ahead of the version last synced here.
        cloudCopy.put("versionNumber", cloudCopy.getInt("versionNumber") + 1);
        DatabaseManager db = restart("anna");
        later();
        com.renreria.mate.FreshStore.await(l -> db.applyTagToNotes("Work", java.util.Collections.singletonList(0), l));

        assertTrue(sync("anna").isSuccess());

        // Two documents after the sync: the local version and the cloud one are both kept.
        assertEquals(2, kept().size());
        DatabaseManager after = restart("anna");
        assertEquals(2, after.getNotesCollection().size());
        java.util.Set<String> ids = new java.util.HashSet<>();
        boolean changeKept = false;
        for (int i = 0; i < 2; i++) {
            Note note = after.getNotesCollection().getNote(i);
            ids.add(note.getNimbusId());
            // Which index carries the local tag is not fixed, so the loop only requires that one
            // of the two notes has it.
            changeKept |= note.getTags().contains("Work");
        }
        assertEquals(kept().keySet(), ids);
        assertTrue(changeKept);
    }

    /** Another device took a tag off a note: after the next sync the note here has lost it too. */
    @Test
    public void aTagTakenOffOnAnotherDeviceGoesHereToo() throws Exception {
        addNote(restart("anna"), 10, 20, 30, 40);
        assertTrue(sync("anna").isSuccess());
        DatabaseManager db = restart("anna");
        later();
        com.renreria.mate.FreshStore.await(l -> db.applyTagToNotes("Work", java.util.Collections.singletonList(0), l));
        assertTrue(sync("anna").isSuccess());
        // Another device takes the tag off: the cloud copy has no tags and a newer version.
        JSONObject cloudCopy = kept().values().iterator().next();
        JSONObject data = new JSONObject(cloudCopy.getString("data"));
        // The earlier sync must have uploaded exactly one tag.
        assertEquals(1, data.getJSONArray("tags").length());
        data.put("tags", new org.json.JSONArray());
        // put returns the same object, so the emptied tags and the raised version land on the one
        // cloud copy.
        cloudCopy.put("data", data.toString()).put("versionNumber", cloudCopy.getInt("versionNumber") + 1);

        assertTrue(sync("anna").isSuccess());

        assertEquals(java.util.Collections.emptySet(), restart("anna").getNotesCollection().getNote(0).getTags());
    }

    @Test
    public void theFirstSyncEndsTheInitialDownload() throws Exception {
        // The initial-download flag is set first, so the assert shows onSyncFinished clears it
        // when given a real sync's result.
        Preferences.getInkspaceAccountPreferences(app).setInitDownload(true);
        CloudSyncSchedulerImpl.Companion.getInstance(app).onSyncFinished(sync("anna"));
        assertFalse(Preferences.getInkspaceAccountPreferences(app).isInitDownload());
    }

    @Test
    public void aSessionTheServerEndedReportsItsExpiryAndKeepsTheEmailForSigningInAgain() throws Exception {
        // With no sessions left, the server no longer accepts token-1, so the sync that follows
        // fails.
        server.sessions.clear();
        CloudResult<CloudSynchronizationService.SyncResult> result = sync("anna");

        assertEquals(CloudError.SESSION_EXPIRED, result.getError().getCode());
        // The email stays stored after the failure, so signing in again can be offered for the
        // same account.
        assertEquals("anna@example.org", NimbusAuthenticator.INSTANCE.getLegacyEmail());
        CloudSyncSchedulerImpl scheduler = CloudSyncSchedulerImpl.Companion.getInstance(app);
        scheduler.onSyncFinished(result);
        // Main-thread work queued by onSyncFinished runs here, before the event is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // getContentIfNotHandled hands out the value once; TRUE here means the expiry event was
        // raised and not yet consumed.
        assertEquals(Boolean.TRUE, scheduler.getSessionExpired().getValue().getContentIfNotHandled());
    }
}
