package com.renreria.mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.cloud.manager.SyncListener;
import com.renreria.mate.persistence.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.FloatBuffer;

import cloud.renreria.com.wacomcloud.cloud.CloudSingletons;
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud;

@RunWith(RobolectricTestRunner.class)
public class SplitNoteActivityTest {

    /** A note of 4 strokes split after the second: two notes of 2 strokes replace it in the store. */
    @Test
    public void splitAtTwoStoresTwoNotesOfTwoStrokes() throws Exception {
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RenreriaCloud.class, "instance", null);
        ReflectionHelpers.setStaticField(CloudSingletons.class, "cloudStorageInstance", null);
        RenreriaCloud.getCloudManager(RuntimeEnvironment.getApplication(), false).setUserId("");
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        Note note = new Note(1_000L, 0, 592, 864);
        Layer layer = new Layer(note);
        for (int i = 0; i < 4; i++) {
            layer.addStroke(new StrokeBuilder().setParent(layer).setStride(2).setWidth(2)
                    .setPoints(FloatBuffer.wrap(new float[]{10, 10 + 50 * i, 200, 10 + 50 * i})).setPointsSize(4).build());
        }
        note.addLayer(layer);
        Object locker = new Object();
        SyncListener<Note> saved = new SyncListener<>(locker);
        synchronized (locker) {
            db.addNote(note, saved);
            while (!saved.isFinished()) locker.wait(10000);
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplitNoteActivity.class).putExtra("currentNotePos", 0);
        SplitNoteActivity activity = Robolectric.buildActivity(SplitNoteActivity.class, intent).setup().get();
        SeekBar splitBar = activity.findViewById(R.id.split_bar2);
        for (int i = 0; i < 100 && splitBar.getMax() != 4; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        splitBar.setProgress(2);
        activity.findViewById(R.id.btn_overflow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.split_overflow_menu_create_note).performClick();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("splitNote", false));
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(2, db.getNotesCollection().size());
        assertNull(db.findNoteById(note.getIdentifier()));
        for (int i = 0; i < 2; i++) {
            assertEquals(2, db.getStrokes(db.loadFullNote(db.getNotesCollection().getNote(i))).size());
        }
    }
}
