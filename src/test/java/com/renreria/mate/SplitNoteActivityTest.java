/*
 * Opens SplitNoteActivity on a note stored in a fresh store, drags the split bar and uses the
 * overflow menu, then reopens the store to check what the split wrote. Both tests take a non-zero
 * bar max as the sign that the strokes have loaded, sleeping and idling the main looper until it
 * appears. The store helper at the end builds notes of horizontal two-point strokes, so stroke
 * counts can be checked after the split.
 */
package com.renreria.mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.persistence.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.FloatBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplitNoteActivityTest {

    /**
     * A note of 4 strokes, followed by another, split at the middle of the bar: two notes of 2
     * strokes replace it in the store, in its place.
     */
    @Test
    public void splitAtTheMiddleStoresTwoNotesOfTwoStrokesInItsPlace() throws Exception {
        // note comes first and next after it, the order that the intent's currentNotePos of 0 and
        // the final position checks depend on.
        DatabaseManager db = FreshStore.restart("");
        Note note = store(db, 1_000L, 4);
        Note next = store(db, 2_000L, 1);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplitNoteActivity.class).putExtra("currentNotePos", 0);
        SplitNoteActivity activity = Robolectric.buildActivity(SplitNoteActivity.class, intent).setup().get();
        SeekBar seekBar = activity.findViewById(R.id.split_bar);
        // Up to 100 rounds of 20 ms: the bar's max stays 0 until the note's strokes are in.
        for (int i = 0; i < 100 && seekBar.getMax() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loading overlay is gone once the strokes are in.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        // The touch row is the bar's vertical middle, and the x lies 52% across the track between
        // the paddings, just past its midpoint, so the drag ends on the middle of the bar and 4
        // strokes split into 2 and 2.
        float y = seekBar.getHeight() / 2f;
        float middle = seekBar.getPaddingLeft() + 0.52f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        long down = SystemClock.uptimeMillis();
        // The gesture goes down at the far right end, where the whole note is selected, drags back
        // through 80% to the middle, and lifts there.
        float[] xs = {seekBar.getWidth() - 1, seekBar.getWidth() * 0.8f, middle, middle};
        for (int i = 0; i < xs.length; i++) {
            // The first sample is the down, the last is the up, and any in between are moves; each
            // event is recycled once dispatched.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs[i], y, 0);
            seekBar.dispatchTouchEvent(event);
            event.recycle();
        }
        // Advances the main looper by 200 ms so that any work posted with a delay after the drag
        // has run before the button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View more = activity.findViewById(R.id.btn_overflow);
        // The overflow button is expected to be enabled once a split short of the whole note is
        // chosen; the restore test checks that it stays disabled otherwise.
        assertTrue(more.isEnabled());
        more.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.split_overflow_menu_create_note).performClick();
        // Creating the notes completes asynchronously, so the test waits up to five seconds for
        // the screen to finish.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("splitNote", false));
        // In the reopened store the 4-stroke note is gone, two notes of 2 strokes sit at positions
        // 0 and 1, and the later note has moved to position 2, for three notes in all.
        db = FreshStore.restart("");
        assertEquals(3, db.getNotesCollection().size());
        assertNull(db.findNoteById(note.getIdentifier()));
        for (int i = 0; i < 2; i++) {
            assertEquals(2, db.getStrokes(db.loadFullNote(db.getNotesCollection().getNote(i))).size());
        }
        assertEquals(next.getIdentifier(), db.getNotesCollection().getNote(2).getIdentifier());
    }

    /** Turning the device while the whole note is selected keeps "create" disabled: no split was chosen. */
    @Test
    public void restoringTheWholeNoteSelectionKeepsCreateDisabled() throws Exception {
        DatabaseManager db = FreshStore.restart("");
        store(db, 1_000L, 4);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplitNoteActivity.class).putExtra("currentNotePos", 0);
        ActivityController<SplitNoteActivity> first = Robolectric.buildActivity(SplitNoteActivity.class, intent).setup();
        SeekBar seekBar = first.get().findViewById(R.id.split_bar);
        for (int i = 0; i < 100 && seekBar.getMax() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The whole note is selected when the screen opens, so no split has been chosen and the
        // button starts disabled.
        assertFalse(first.get().findViewById(R.id.btn_overflow).isEnabled());
        Bundle state = new Bundle();
        // Drives the lifecycle as a rotation would, saving the state into the bundle that the
        // rebuilt activity receives.
        first.pause().stop().saveInstanceState(state).destroy();

        SplitNoteActivity activity = Robolectric.buildActivity(SplitNoteActivity.class, intent).setup(state).get();
        seekBar = activity.findViewById(R.id.split_bar);
        for (int i = 0; i < 100 && seekBar.getMax() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Lets delayed work from restoring the bar run before the test checks that create is still
        // disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertFalse(activity.findViewById(R.id.btn_overflow).isEnabled());
    }

    /**
     * Stores a note whose single layer holds the given number of horizontal strokes, each of two
     * points (stride 2, four floats) from x 10 to x 200 at y 10 + 50·i, so stroke 3 lies at y 160;
     * it waits for the store before returning.
     */
    private static Note store(DatabaseManager db, long creationDate, int strokes) throws InterruptedException {
        Note note = new Note(creationDate, 0, 592, 864);
        Layer layer = new Layer(note);
        for (int i = 0; i < strokes; i++) {
            layer.addStroke(new StrokeBuilder().setParent(layer).setStride(2).setWidth(2)
                    .setPoints(FloatBuffer.wrap(new float[]{10, 10 + 50 * i, 200, 10 + 50 * i})).setPointsSize(4).build());
        }
        note.addLayer(layer);
        FreshStore.await(l -> db.addNote(note, l));
        return note;
    }
}
