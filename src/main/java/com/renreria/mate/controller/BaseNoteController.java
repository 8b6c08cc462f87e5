package com.renreria.mate.controller;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.controller.edit.LayerManipulator;
import com.renreria.mate.event.NoteAvailableEvent;
import com.renreria.mate.listener.EditLayerListener;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.mate.rendering.RenderListener;
import com.renreria.mate.view.CustomFadingProgressDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import cloud.renreria.com.wacomcloud.manager.CloudManager;
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud;

/**
 * Base of the note editors: the note at a position of the current collection, loaded with its
 * layers and strokes, or a new note of the paired device's size (position below 0). Once the
 * controller is registered on the app bus, the note's NoteAvailableEvent starts the editing.
 */
public abstract class BaseNoteController implements View.OnTouchListener {

    protected final DatabaseManager databaseManager;
    protected final CloudManager cloudManager;
    protected final EditLayerListener listener;
    protected Note note;
    protected Note newNote;
    protected LayerManipulator layerManipulator;
    protected Dialog progressDialog;
    private final Context context;

    public BaseNoteController(View view, EditLayerListener listener, int currentNotePosition) {
        this.context = view.getContext();
        this.listener = listener;
        databaseManager = DatabaseManager.getInstance(context);
        // The cloud manager the app set up for the signed-in account (MateApp).
        cloudManager = RenreriaCloud.getCloudManager(context, MateConfiguration.getCloudConfig());
        if (currentNotePosition >= 0) {
            note = databaseManager.loadFullNote(databaseManager.getCurrentCollection().getNote(currentNotePosition));
        } else {
            DevicePreferences devicePreferences = Preferences.getDevicePreferences(context);
            // Without a paired device's size, the page size the note store falls back to (592 x 864).
            int widthDP = devicePreferences.getWidthDP() > 0 ? devicePreferences.getWidthDP() : SparkConfig.NOTE_WIDTH_DP;
            int heightDP = devicePreferences.getHeightDP() > 0 ? devicePreferences.getHeightDP() : SparkConfig.NOTE_HEIGHT_DP;
            note = new Note(System.currentTimeMillis(), devicePreferences.getPreferredOrientation(), widthDP, heightDP);
            databaseManager.addNote(note, null);
        }
        EventBusProvider.getAppEventBus().postSticky(new NoteAvailableEvent(note));
    }

    public Context getContext() {
        return context;
    }

    /** Sets the loaded note up for editing; the listener is told when it is drawn. */
    protected abstract void initManipulation(RenderListener renderListener);

    /** Stores the edits and leaves. */
    protected abstract void saveStrokes();

    /** @return whether the back press was handled */
    public abstract boolean onBackPressed();

    @Override
    public abstract boolean onTouch(View v, MotionEvent event);

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NoteAvailableEvent event) {
        if (event.note == note) {
            EventBusProvider.getAppEventBus().removeStickyEvent(event);
            progressDialog = createDialog(true);
            progressDialog.show();
            initManipulation(this::dismissDialog);
        }
    }

    protected Dialog createDialog(boolean cancelable) {
        CustomFadingProgressDialog dialog = new CustomFadingProgressDialog(context, R.style.ProgressOverlay_EditNote);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    protected void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
