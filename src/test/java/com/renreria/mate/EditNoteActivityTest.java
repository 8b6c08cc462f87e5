package com.renreria.mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.view.InkView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.FloatBuffer;

@RunWith(RobolectricTestRunner.class)
public class EditNoteActivityTest {

    /**
     * The cloud and note-store singletons outlive a test (and a restart): each starts fresh, on the
     * store of a signed-in account.
     */
    @Before
    public void freshStore() {
        FreshStore.restart("anna");
    }

    /** A stored note of one straight stroke through the points (x, y) in note units. */
    private static Note store(float... points) throws InterruptedException {
        Note note = new Note(1_000_000_000_000L, 0, 592, 864);
        Layer layer = new Layer(note);
        layer.addStroke(new StrokeBuilder().setParent(layer).setStride(2).setWidth(2)
                .setPoints(FloatBuffer.wrap(points)).setPointsSize(points.length).build());
        note.addLayer(layer);
        FreshStore.await(l -> DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).addNote(note, l));
        return note;
    }

    private static EditNoteActivity open(String extra, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditNoteActivity.class);
        if (value instanceof Integer) intent.putExtra(extra, (int) value); else intent.putExtra(extra, (boolean) value);
        EditNoteActivity activity = Robolectric.buildActivity(EditNoteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A finger through the points (x, y), as fractions of the page shown. */
    private static void draw(EditNoteActivity activity, float... fractions) {
        InkView inkView = activity.findViewById(R.id.ink_view);
        RectF page = inkView.getNoteViewRect();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < fractions.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == fractions.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    page.left + fractions[i] * page.width(), page.top + fractions[i + 1] * page.height(), 0);
            inkView.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Back stores the edits and closes the editor; then the app starts again on its store. */
    private DatabaseManager leave(EditNoteActivity activity) throws InterruptedException {
        activity.onBackPressed();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        freshStore();
        return DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static int strokes(DatabaseManager db, Note note) {
        return db.loadFullNote(db.findNoteById(note.getIdentifier())).getLayers().get(0).getStrokes().size();
    }

    @Test
    public void aStrokeDrawnWithTouchIsStoredWhenTheEditorIsLeft() throws Exception {
        Note note = store(10, 10, 50, 50);
        EditNoteActivity activity = open("currentNotePos", 0);
        draw(activity, 0.5f, 0.5f, 0.55f, 0.52f, 0.6f, 0.55f, 0.65f, 0.6f);
        assertEquals(2, strokes(leave(activity), note));
    }

    /** The eraser drawn across the middle of a long two-point stroke, far from both points. */
    @Test
    public void theEraserTakesAStrokeItCrossesBetweenItsPoints() throws Exception {
        Note note = store(50, 432, 542, 432);
        EditNoteActivity activity = open("currentNotePos", 0);
        activity.findViewById(R.id.edit_note_btn_eraser).performClick();
        draw(activity, 0.5f, 0.4f, 0.5f, 0.6f);
        assertEquals(0, strokes(leave(activity), note));
    }

    /** A stroke taken with the lasso and dragged down is stored where it was dropped, after undo and redo. */
    @Test
    public void aLassoedStrokeMovesAndTheMoveIsUndoneAndRedone() throws Exception {
        Note note = store(100, 100, 200, 100);
        EditNoteActivity activity = open("currentNotePos", 0);
        activity.findViewById(R.id.edit_note_btn_selection).performClick();
        draw(activity, 0.1f, 0.05f, 0.4f, 0.05f, 0.4f, 0.2f, 0.1f, 0.2f, 0.1f, 0.05f);
        draw(activity, 0.25f, 0.116f, 0.25f, 0.2f, 0.25f, 0.3f, 0.25f, 0.4f, 0.25f, 0.5f);
        activity.findViewById(R.id.edit_note_btn_undo).performClick();
        activity.findViewById(R.id.edit_note_btn_redo).performClick();
        DatabaseManager db = leave(activity);
        float y = db.loadFullNote(db.findNoteById(note.getIdentifier())).getLayers().get(0).getStrokes().get(0).getPoints().get(1);
        assertEquals(100 + 0.384f * 864, y, 20);
    }

    /** Near the bottom of the screen the layer's menu opens at the layer, with no bounds. */
    @Test
    public void aLayersMenuOpensNearTheBottom() throws Exception {
        store(10, 10, 50, 50);
        EditNoteActivity activity = open("currentNotePos", 0);
        RecyclerView layers = activity.findViewById(R.id.layer_list);
        layers.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertTrue(menu.findViewById(R.id.context_menu_item_delete) != null);
    }

    /** "Create a note" in the library: the new note is listed, and stored with what was drawn. */
    @Test
    public void aNewNoteIsListedAndStored() throws Exception {
        EditNoteActivity activity = open("createNewNote", true);
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(1, db.getNotesCollection().size());
        Note note = db.getNotesCollection().getNote(0);
        draw(activity, 0.2f, 0.2f, 0.3f, 0.3f, 0.4f, 0.35f);
        db = leave(activity);
        assertEquals(1, db.getNotesCollection().size());
        assertEquals(1, strokes(db, note));
    }
}
