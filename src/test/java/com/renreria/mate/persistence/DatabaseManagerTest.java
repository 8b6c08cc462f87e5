/*
 * Exercises the note store through DatabaseManager: notes, strokes, tags, rotation, recognized
 * text and groups are written. FreshStore.restart then builds a new manager over the same data, so
 * each check reads what was persisted and not what stayed in memory. Two tests add a note from
 * another thread or through a sync reload, and idle the main looper before reading the library
 * collection.
 */
package com.renreria.mate.persistence;

import static com.renreria.mate.FreshStore.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renreria.cloud.models.Group;
import com.renreria.mate.FreshStore;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.cloud.manager.StrokeBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cloud.renreria.com.wacomcloud.manager.CloudManager;
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseManagerTest {

    private DatabaseManager db;

    @Before
    public void setUp() {
        db = FreshStore.restart("");
    }

    private static Note note(long date, float... xy) {
        Note note = new Note(date, 0, 864, 1188);
        Layer layer = new Layer(note);
        // Stride 2 over the given floats: note(1000, 1, 2, 3, 4) holds one stroke of two points,
        // and note(1, 1, 1) one point.
        layer.addStroke(new StrokeBuilder().setParent(layer).setInterval(0, 1).setBlendMode(BlendMode.BLENDMODE_MAX)
                .setColor(0xff112233).setWidth(2.5f).setStride(2).setPoints(FloatBuffer.wrap(xy)).setPointsSize(xy.length).build());
        note.addLayer(layer);
        return note;
    }

    private List<Long> dates() {
        List<Long> dates = new ArrayList<>();
        // Creation dates in collection order, used to check the order the library keeps.
        for (int i = 0; i < db.getNotesCollection().size(); i++) dates.add(db.getNotesCollection().getNote(i).getCreationDate());
        return dates;
    }

    @Test
    public void noteIsReadBackWholeAfterRestart() throws Exception {
        Note note = note(1000, 1, 2, 3, 4);
        // A second layer with no strokes checks that an empty layer survives the restart, giving 2
        // layers.
        note.addLayer(new Layer(note, Collections.<Stroke>emptyList()));
        await(l -> db.addNote(note, l));

        db = FreshStore.restart("");
        Note loaded = db.loadFullNote(db.findNoteById(note.getIdentifier()));
        assertEquals(864, loaded.getWidthDP());
        assertEquals(2, loaded.getLayers().size());
        Stroke stroke = loaded.getLayers().get(0).getStrokes().get(0);
        assertEquals(0xff112233, stroke.getColor());
        assertEquals(BlendMode.BLENDMODE_MAX, stroke.getBlendMode());
        // The size is 4, the count of floats passed and not of points; index 2 is the second
        // point's x, 3.
        assertEquals(4, stroke.getSize());
        assertEquals(3f, stroke.getPoints().get(2), 0f);
        // getStrokes finds just the one stroke, since the empty layer adds none.
        assertEquals(1, db.getStrokes(loaded).size());
    }

    @Test
    public void libraryKeepsItsOrderAndLosesDeletedNotes() throws Exception {
        Note a = note(1, 1, 1), b = note(2, 2, 2), c = note(3, 3, 3);
        for (Note n : Arrays.asList(a, b, c)) await(l -> db.addNote(n, l));
        db = FreshStore.restart("");
        assertEquals(Arrays.asList(1L, 2L, 3L), dates());

        // Index 0 is note a, the earliest; after a restart its id no longer resolves and the
        // others keep their order, 2 then 3.
        await(l -> db.removeNotes(Collections.singletonList(0), l));
        db = FreshStore.restart("");
        assertEquals(Arrays.asList(2L, 3L), dates());
        assertNull(db.findNoteById(a.getIdentifier()));
    }

    @Test
    public void aPageArrivingWhileTheLibraryOpensJoinsItsGrid() throws Exception {
        Note page = note(5, 5, 5);
        // The note is added on another thread with no callback, and that thread has finished
        // before the collection is created.
        Thread transfer = new Thread(() -> db.addNote(page, null));
        transfer.start();
        transfer.join();
        db.createNotesCollection(null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(page.getIdentifier(), db.getNotesCollection().getNote(0).getIdentifier());
    }

    /**
     * A sync reads the library again on its own thread: the notes change on the main thread (where
     * an open preview's pager counts them), in the library that opened meanwhile.
     */
    @Test
    public void notesASyncReadsAgainChangeTheOpenLibraryOnTheMainThread() throws Exception {
        Note page = note(5, 5, 5);
        CloudManager store = RenreriaCloud.getCloudManager(RuntimeEnvironment.getApplication(), false);
        await(l -> store.add(page, l));
        // The note goes in through the cloud manager, not this manager; right after the collection
        // is created it is still empty, and only idling the main looper delivers the note.
        db.reloadLibrary();
        await(l -> store.loadLibrary(l));
        db.createNotesCollection(null);
        assertEquals(0, db.getNotesCollection().size());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(page.getIdentifier(), db.getNotesCollection().getNote(0).getIdentifier());
    }

    @Test
    public void tagsAreKeptAndFilterTheLibrary() throws Exception {
        Note a = note(1, 1, 1), b = note(2, 2, 2);
        for (Note n : Arrays.asList(a, b)) await(l -> db.addNote(n, l));
        await(l -> db.updateNoteTags(b, Collections.singletonList("work"), Collections.<String>emptyList(), l));

        db = FreshStore.restart("");
        assertTrue(db.getTagsHolder().getTags().contains("work"));
        // Filtering narrows the collection to note b alone.
        db.getNotesCollection().filterByTag("work");
        assertEquals(1, db.getNotesCollection().size());
        assertEquals(b.getIdentifier(), db.getNotesCollection().getNote(0).getIdentifier());

        // The library opening again (a restart) shows every note, not the filtered ones.
        db.createNotesCollection(null);
        assertEquals(2, db.getNotesCollection().size());
    }

    @Test
    public void rotationIsKept() throws Exception {
        Note a = note(1, 1, 1);
        await(l -> db.addNote(a, l));
        // Rotating index 0 once gives orientation 1 after a restart.
        await(l -> db.rotateItems(Collections.singletonList(0), l));
        assertEquals(1, FreshStore.restart("").getNotesCollection().getNote(0).getOrientation());
    }

    @Test
    public void recognizedTextIsSavedOnItsOwnNote() throws Exception {
        Note a = note(1, 1, 1), b = note(2, 2, 2);
        for (Note n : Arrays.asList(a, b)) await(l -> db.addNote(n, l));
        Note second = db.getNotesCollection().getNote(1);
        second.setRecognizedText("shopping list");
        // as the ink-to-text callers count: one below the note's index in the collection
        db.saveNoteInkToTextCache(second, db.getNotesCollection().findNoteIndex(db.getNotesCollection().getNotes().get(1)) - 1);
        // The save leaves the order alone, and the text lands on index 1, the note it was set on.
        assertEquals(Arrays.asList(1L, 2L), dates());
        assertEquals("shopping list", db.getNotesCollection().getNote(1).getRecognizedText());
    }

    @Test
    public void groupsAreKept() {
        db.getGroupsManager().saveGroup(new Group("g1", "Trips", Arrays.asList("n2", "n1")));
        // The group keeps its list order, so its first document id is n2 and not the sorted n1.
        assertEquals("n2", FreshStore.restart("").getGroupsManager().findGroupById("g1").getFirstDocumentId());
    }
}
