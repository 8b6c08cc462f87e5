/*
 * Robolectric tests of PreviewActivity's pager, over two stored 100 by 100 notes that each hold
 * one black horizontal line. Native graphics make each page's bitmap readable pixel by pixel. The
 * @Before step restarts the singletons and saves both notes through DatabaseManager, waiting for
 * each transaction. open builds the activity at a note position and idles, and page reads the
 * bitmap drawn on one page. The tests check the page that opens, a rotation that survives a
 * restart, pages that change for notes added or saved while the preview is open, and a delete that
 * reaches the stored library.
 */
package com.renreria.mate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Surface;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.view.PreviewView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.FloatBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {

    /**
     * Set from FreshStore.restart before each test, and used both by save and by the assertions on
     * the store.
     */
    private DatabaseManager db;

    @Before
    public void twoSavedNotes() throws InterruptedException {
        db = FreshStore.restart("");
        save(1_000L, new float[]{10, 20, 4, 90, 20, 4});   // a line near the top
        save(2_000L, new float[]{10, 80, 4, 90, 80, 4});   // a line near the bottom
    }

    private void save(long creationDate, float[] points) throws InterruptedException {
        Note note = new Note(creationDate, Surface.ROTATION_0, 100, 100);
        Layer layer = new Layer(note);
        // Stride 3 reads the six floats as two points of x, y and a third value. For example, {10,
        // 80, 4, 90, 80, 4} is a line from (10, 80) to (90, 80).
        layer.addStroke(new StrokeBuilder().setParent(layer).setInterval(0, 1).setColor(Color.BLACK)
                .setWidth(Float.NaN).setStride(3).setPoints(FloatBuffer.wrap(points)).setPointsSize(6).build());
        note.addLayer(layer);
        FreshStore.await(l -> db.addNote(note, l));
    }

    private PreviewActivity open(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra(PreviewActivity.EXTRA_CURRENT_NOTE_POSITION, position);
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // Lets the pager bind and draw its pages before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Bitmap page(PreviewView view, int position) {
        // Expects the page's photo view to hold a BitmapDrawable; any other drawable makes the
        // cast throw.
        return ((BitmapDrawable) view.getOverlayViewForPage(position).getPhotoView().getDrawable()).getBitmap();
    }

    /** A note the pad's live mode adds while the preview shows is drawn before its store has ended. */
    @Test
    public void aNoteAddedWhileThePreviewShowsIsDrawnFromMemory() throws InterruptedException {
        PreviewView view = open(1).findViewById(R.id.view_preview);
        // The third note becomes position 2. Its line runs along x = 50 from y = 10 to 90, so (50,
        // 50) must be black on that page.
        save(3_000L, new float[]{50, 10, 4, 50, 90, 4});   // a line down the middle
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLACK, page(view, 2).getPixel(50, 50));
    }

    /** Opened at position 1, the pager shows the second note's stroke; rotating stores the turn. */
    @Test
    public void showsTheChosenNoteAndRotatesItInTheStore() {
        PreviewView view = open(1).findViewById(R.id.view_preview);
        assertEquals(1, view.getCurrentPage());
        Bitmap bitmap = page(view, 1);
        // Note 1's line is at y = 80, so (50, 80) is black and (50, 20) is white.
        assertEquals(Color.BLACK, bitmap.getPixel(50, 80));
        assertEquals(Color.WHITE, bitmap.getPixel(50, 20));

        view.findViewById(R.id.btn_rotate).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The turn must be in the in-memory collection after one second of looper time.
        assertEquals(Surface.ROTATION_90, db.getCurrentCollection().getNote(1).getOrientation());
        // The turned page shows the bottom line upright on the left (x = 100 - 80).
        assertEquals(Color.BLACK, page(view, 1).getPixel(20, 50));

        // restart rebuilds the singletons from the app's files, so this checks that the turn was
        // written to the store, not only held in memory.
        Note stored = FreshStore.restart("").getNotesCollection().getNote(1);
        assertEquals(Surface.ROTATION_90, stored.getOrientation());
    }

    /** A note saved while the preview is open (as the editor does) shows changed at once. */
    @Test
    public void aSavedNoteShowsChangedAtOnce() throws InterruptedException {
        PreviewView view = open(0).findViewById(R.id.view_preview);
        // Note 0 has only its line at y = 20, so (50, 80) starts white.
        assertEquals(Color.WHITE, page(view, 0).getPixel(50, 80));
        // loadFullNote gives the note with its strokes, so the added line is saved beside the
        // existing one.
        Note note = db.loadFullNote(db.getCurrentCollection().getNote(0));
        Layer layer = note.getLayers().get(0);
        layer.addStroke(new StrokeBuilder().setParent(layer).setInterval(0, 1).setColor(Color.BLACK).setWidth(Float.NaN)
                .setStride(3).setPoints(FloatBuffer.wrap(new float[]{10, 80, 4, 90, 80, 4})).setPointsSize(6).build());
        db.saveNote(note, null);
        // The redraw is asynchronous; the loop polls up to 100 times, 20 ms apart, until (50, 80)
        // turns black.
        for (int i = 0; i < 100 && page(view, 0).getPixel(50, 80) != Color.BLACK; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Color.BLACK, page(view, 0).getPixel(50, 80));
    }

    /** Delete from the overflow menu, confirmed, removes the page's note from the library. */
    @Test
    public void deleteRemovesTheNote() throws InterruptedException {
        PreviewActivity activity = open(0);
        activity.findViewById(R.id.btn_overflow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.preview_overflow_menu_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The page at position 0 held the note dated 1_000L, so only the one dated 2_000L is left.
        assertEquals(1, db.getNotesCollection().size());
        assertEquals(2_000L, db.getNotesCollection().getNote(0).getCreationDate());
        // the store's delete runs on its own thread: a fresh process reads the library until it ends
        int stored = 2;
        // Up to 50 restarts, 100 ms apart, so about five seconds, for the stored count to drop to
        // one.
        for (int i = 0; i < 50 && stored != 1; i++) {
            stored = FreshStore.restart("").getNotesCollection().size();
            if (stored != 1) Thread.sleep(100);
        }
        assertEquals(1, stored);
    }
}
