/*
 * Splits the note at the given position of the current collection. The position arrives as an
 * intent extra and goes to a SplitController along with the SplitView and this activity as
 * listener. The controller is subscribed to the serializer, data-handling and app buses while the
 * screen is started and unsubscribed when it stops. It reports back through onSave, onCancel or
 * onNoteLoadingError, each of which sets the result and closes the screen. Below Lollipop, the
 * layout inflater is wrapped so that edge effects take the theme's colour.
 */
package com.renreria.mate;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;

import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.controller.SplitController;
import com.renreria.mate.listener.SplitControllerListener;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.util.ContextWrapperEdgeEffect;
import com.renreria.mate.view.SplitView;

import org.greenrobot.eventbus.EventBus;

/**
 * This is the main notes split activity.
 */
public class SplitNoteActivity extends BaseActivity implements SplitControllerListener{


    /**
     * The intent extra data argument with the position of the note to split in the current collection
     */
    public static final String EXTRA_CURRENT_NOTE_POS = "currentNotePos";
    /**
     * The intent extra data argument with the split notes ids
     */
    public static final String EXTRA_SPLIT_NOTES_IDS = "splitNotesIds";
    /**
     * Bundle key for the controller's progress, kept across a state save and restore.
     */
    public static final String RESTORE_PROGRESS = "restoreProgress";

    /**
     * Error result code
     */
    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;

    private SplitController splitController;
    private SplitView splitView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.split_view);

        int notePos = getIntent().getIntExtra(EXTRA_CURRENT_NOTE_POS, -1);
        // Without the extra the default -1 is read, so no controller is built and the screen
        // closes with RESULT_ERROR.
        if (notePos == -1) {
            // Error loading note
            onNoteLoadingError();
            return;
        }

        splitView = (SplitView) findViewById(R.id.split_view);
        // The activity is passed as the SplitControllerListener, which is how the controller
        // reaches onSave, onCancel and onNoteLoadingError.
        splitController = new SplitController(splitView, this, notePos);

        splitView.delegateMenuClickHandling(splitController);

        // Subscribing comes before loadStrokes is handed the serializer bus, so events on that bus
        // reach the controller.
        registerBusEventReceivers();
        splitController.loadStrokes(EventBusProvider.getStrokeSerializerBus());

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Right after onCreate this repeats the registration, and registerEventBusListener skips
        // it because the controller is already registered. After an onStop it subscribes the
        // controller again.
        registerBusEventReceivers();
    }

    private void registerBusEventReceivers() {
        EventBus serializerBus = EventBusProvider.getStrokeSerializerBus();
        EventBus dataHandlingBus = EventBusProvider.getStrokeDataHandlingEventBus();

        registerEventBusListener(splitController, serializerBus);
        registerEventBusListener(splitController, dataHandlingBus);
        // The sticky variant is a plain registration, so sticky events reach only subscriber
        // methods that EventBus itself marks sticky.
        registerStickyEventBusListener(splitController, appEventBus);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stopped screen gets no bus events, and unregistering skips any bus the controller is
        // not on.
        unregisterBusEventReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void unregisterBusEventReceivers() {
        EventBus serializerBus = EventBusProvider.getStrokeSerializerBus();
        EventBus dataHandlingBus = EventBusProvider.getStrokeDataHandlingEventBus();

        unregisterEventBusListener(splitController, serializerBus);
        unregisterEventBusListener(splitController, dataHandlingBus);
        unregisterEventBusListener(splitController, appEventBus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(RESTORE_PROGRESS, splitController.getCurrentProgress());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onCreate and onStart, so the controller already exists when the
        // saved progress is handed back.
        splitController.setOnRestoreProgress(savedInstanceState.getInt(RESTORE_PROGRESS));
    }

    @Override
    protected boolean isNoteTransferAllowed() {
        // Pages may be transferred from the smartpad while a note is being split.
        return true;
    }

    @Override
    public void onBackPressed() {
        // The controller returns true when it dealt with back itself; only otherwise does the
        // screen close as cancelled.
        if(!splitController.onBackPressed()) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    public void onNoteLoadingError() {
        // RESULT_FIRST_USER is 1, so the caller receives 2.
        setResult(RESULT_ERROR);
        finish();
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onSave(String[] splitNotesIds) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SPLIT_NOTES_IDS, splitNotesIds);
        // The preview shows the leading part of the split.
        intent.putExtra("splitNote", true);
        // The caller gets the position in the collection of the first id, the leading part of the
        // split.
        intent.putExtra(EXTRA_CURRENT_NOTE_POS, DatabaseManager.getInstance(this).getCurrentCollection().findNoteIndexById(splitNotesIds[0]));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Calling this after finish closes the screen with no animation.
        overridePendingTransition(0, 0);
    }

    private LayoutInflater layoutInflater;
    private LayoutInflater getContextWrapperLayoutInflater() {
        // Built once, the inflater's clone works in an edge-effect context, so the views it
        // inflates take the theme's edge colour.
        if (layoutInflater == null) {
            LayoutInflater layoutInflater = (LayoutInflater) super.getSystemService(LAYOUT_INFLATER_SERVICE);
            ContextWrapperEdgeEffect context = new ContextWrapperEdgeEffect(this);
            setEdgeEffectColor(context);
            this.layoutInflater = layoutInflater.cloneInContext(context);
        }
        return layoutInflater;
    }

    private void setEdgeEffectColor(ContextWrapperEdgeEffect context) {
        TypedValue edgeEffect = new TypedValue();
        Resources.Theme theme = getTheme();
        if (theme.resolveAttribute(R.attr.edgeEffectColor, edgeEffect, true)) {
            int resId = edgeEffect.resourceId;
            // A positive resource id means the attribute points at a colour resource; otherwise
            // the colour value is held inline in data.
            int color = (resId > 0) ? getResources().getColor(resId) : edgeEffect.data;
            context.setEdgeEffectColor(color);
        }
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        // A theme set after the inflater exists recolours its context; before that there is
        // nothing to update.
        if (layoutInflater != null) {
            ContextWrapperEdgeEffect context = (ContextWrapperEdgeEffect) layoutInflater.getContext();
            setEdgeEffectColor(context);
        }
    }

    @Override
    public Object getSystemService(@NonNull String name) {
        // Newer versions get the platform's own inflater.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && LAYOUT_INFLATER_SERVICE.equals(name)) {
            return getContextWrapperLayoutInflater();
        }
        return super.getSystemService(name);
    }
}
