package com.renreria.mate.numbuscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.renreria.ink.rasterization.BlendMode;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.StrokeBuilder;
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
        server.sessions.put("token-1", "anna@example.org");
        app.getSharedPreferences("nimbus.auth", Context.MODE_PRIVATE).edit().putString("token", "token-1")
                .putString("userId", "anna").putString("email", "anna@example.org").commit();
        NimbusAuthenticator.INSTANCE.init(app);
        // The test runs each sync itself.
        Preferences.getInkspaceAccountPreferences(app).setCloudSyncEnabled(false);
        restart();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** A fresh app process on the store kept in the app's files, the account's own. */
    private DatabaseManager restart() {
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RenreriaCloud.class, "instance", null);
        ReflectionHelpers.setStaticField(CloudSingletons.class, "cloudStorageInstance", null);
        RenreriaCloud.getCloudManager(app, false).setUserId("anna");
        return DatabaseManager.getInstance(app);
    }

    private CloudResult<CloudSynchronizationService.SyncResult> sync() throws Exception {
        DocumentStorage documentStorage = new DocumentStorage(app, "anna");
        return BuildersKt.runBlocking(Dispatchers.getIO(), (scope, continuation) ->
                new CloudSynchronizationService(new CloudStorage()).sync(documentStorage.getLocalDocumentInfos(), documentStorage, continuation));
    }

    private Note addNote(DatabaseManager db, float... xy) throws Exception {
        Note note = new Note(1000, 0, 864, 1188);
        Layer layer = new Layer(note);
        layer.addStroke(new StrokeBuilder().setParent(layer).setInterval(0, 1).setBlendMode(BlendMode.BLENDMODE_NORMAL)
                .setColor(0xff112233).setWidth(2.5f).setStride(2).setPoints(FloatBuffer.wrap(xy)).setPointsSize(xy.length).build());
        note.addLayer(layer);
        java.util.concurrent.CompletableFuture<Boolean> done = new java.util.concurrent.CompletableFuture<>();
        db.addNote(note, (result, success) -> done.complete(success));
        assertTrue(done.get());
        return note;
    }

    private Map<String, JSONObject> kept() {
        return server.nimbusDocuments.documents.get("anna@example.org");
    }

    @Test
    public void notesUploadAndGetTheirCloudIds() throws Exception {
        DatabaseManager db = restart();
        addNote(db, 10, 20, 30, 40);

        assertTrue(sync().isSuccess());

        assertEquals(1, kept().size());
        Note stored = restart().getNotesCollection().getNote(0);
        assertNotNull(stored.getNimbusId());
        assertEquals(1, kept().get(stored.getNimbusId()).getInt("versionNumber"));
        assertTrue(kept().get(stored.getNimbusId()).getString("data").contains("strokes"));
    }
}
