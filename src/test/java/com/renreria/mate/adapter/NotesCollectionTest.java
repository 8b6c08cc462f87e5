/*
 * Checks NotesCollection's threading and split rules without an activity. A pager adapter bound to
 * the collection records the collection's size each time it is told of a change. The first test
 * uses it to show that an add made on another thread reaches the list only on the main thread; the
 * second shows that a split of a note no longer listed changes nothing.
 */
package com.renreria.mate.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.renreria.mate.cloud.manager.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotesCollectionTest {

    /** A note stored on another thread joins the list on the main thread, as the pager is told. */
    @Test
    public void aNoteAddedOnAnotherThreadIsCountedWhenThePagerIsTold() throws Exception {
        NotesCollection collection = new NotesCollection(null);
        List<Integer> told = new ArrayList<>();
        // notifyDataSetChanged is overridden to record the size at the moment of the call instead
        // of refreshing views.
        collection.bindPagerAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return collection.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return false;
            }

            @Override
            public void notifyDataSetChanged() {
                told.add(collection.size());
            }
        });
        Note note = new Note(1_000L, 0, 100, 100);
        Thread thread = new Thread(() -> collection.add(note));
        thread.start();
        thread.join();
        // The add was made off the main thread, so the list still reads empty until the main
        // looper runs the posted change.
        assertEquals(0, collection.size());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, collection.size());
        // Exactly one notification, made after the note was in, so the pager never saw a count out
        // of step with the list.
        assertEquals(Collections.singletonList(1), told);
    }

    /** A split whose note a sync has meanwhile taken out of the list leaves the list as it is. */
    @Test
    public void aSplitOfANoteNoLongerListedLeavesTheListAsItIs() {
        NotesCollection collection = new NotesCollection(null);
        Note kept = new Note(1_000L, 0, 100, 100);
        collection.setNotes(Collections.singletonList(kept));
        Note gone = new Note(2_000L, 0, 100, 100);

        collection.split(gone, new Note(3_000L, 0, 100, 100), new Note(4_000L, 0, 100, 100));
        // Runs any work the split posted; afterwards the list must still hold only kept.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, collection.size());
        assertEquals(kept.getIdentifier(), collection.getNote(0).getIdentifier());
    }
}
