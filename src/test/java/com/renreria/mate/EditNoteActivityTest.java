package com.renreria.mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.cloud.manager.SyncListener;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.view.InkView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.FloatBuffer;

import cloud.renreria.com.wacomcloud.cloud.CloudSingletons;
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud;

@RunWith(RobolectricTestRunner.class)
public class EditNoteActivityTest {

    /** The cloud and note-store singletons outlive a test (and a restart): each starts fresh. */
    @Before
    public void freshStore() {
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RenreriaCloud.class, "instance", null);
        ReflectionHelpers.setStaticField(CloudSingletons.class, "cloudStorageInstance", null);
        RenreriaCloud.getCloudManager(RuntimeEnvironment.getApplication(), false).setUserId("");
    }

    @Test
    public void aStrokeDrawnWithTouchIsStoredWhenTheEditorIsLeft() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        Note note = new Note(1_000_000_000_000L, 0, 592, 864);
        Layer layer = new Layer(note);
        layer.addStroke(new StrokeBuilder().setParent(layer).setStride(2).setWidth(2)
                .setPoints(FloatBuffer.wrap(new float[]{10, 10, 50, 50})).setPointsSize(4).build());
        note.addLayer(layer);
        Object locker = new Object();
        SyncListener<Note> saved = new SyncListener<>(locker);
        synchronized (locker) {
            db.addNote(note, saved);
            while (!saved.isFinished()) locker.wait(10000);
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditNoteActivity.class).putExtra("currentNotePos", 0);
        EditNoteActivity activity = Robolectric.buildActivity(EditNoteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        InkView inkView = activity.findViewById(R.id.ink_view);
        RectF page = inkView.getNoteViewRect();
        long down = SystemClock.uptimeMillis();
        touch(inkView, down, MotionEvent.ACTION_DOWN, page.centerX(), page.centerY());
        for (int i = 1; i <= 5; i++) {
            touch(inkView, down, MotionEvent.ACTION_MOVE, page.centerX() + 10 * i, page.centerY() + 5 * i);
        }
        touch(inkView, down, MotionEvent.ACTION_UP, page.centerX() + 60, page.centerY() + 30);

        activity.onBackPressed();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());

        freshStore();
        Note stored = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).findNoteById(note.getIdentifier());
        stored = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).loadFullNote(stored);
        assertEquals(2, stored.getLayers().get(0).getStrokes().size());
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
