/*
 * Gives export screens shared services (database, preferences, cloud manager, app bus) and turns
 * an export menu item id into an ExportUtils call on the notes that getSelectedNotes returns.
 * Subclasses supply the selection and the dialog handling; menuShown records which menu was open
 * and goes into and out of a Bundle so the menu can be shown again after the screen is recreated.
 */
package com.renreria.mate.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.MateCloudManager;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.export.ExportNote;
import com.renreria.mate.intent.IntentChooser.ChooserMimeType;
import com.renreria.mate.listener.BaseToolbarControllerListener;
import com.renreria.mate.permissions.PermissionHandler;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.persistence.InkSpaceAccountPreferences;
import com.renreria.mate.persistence.AppPreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.recognition.ExportAsTextListener;
import com.renreria.mate.util.ExportUtils;
import com.renreria.mate.view.CustomDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the screens that export the selected notes: the export menu's items are dispatched
 * into ExportUtils.
 */
public abstract class BaseDialogController {

    /**
     * Bundle key shared by saveDialogState and restoreDialogState.
     */
    private static final String STATE_MENU_SHOWN = "base dialog menu shown";

    private final Context context;
    private final BaseToolbarControllerListener toolbarControllerListener;
    private final PermissionHandler permissionHandler;

    protected final DatabaseManager databaseManager;
    protected final AppPreferences appPreferences;
    protected final InkSpaceAccountPreferences inkSpacePreferences;
    protected final MateCloudManager cloudManager;
    protected final EventBus appEventBus;
    protected String exportType;
    /**
     * Which menu was open; 0 when none, which is also what a Bundle without the key gives.
     */
    private int menuShown;

    /**
     * Without a toolbar listener or permission handler, getExportAsTextListener returns null.
     */
    public BaseDialogController(Context context) {
        this(context, null, null);
    }

    public BaseDialogController(Context context, BaseToolbarControllerListener listener, PermissionHandler permissionHandler) {
        this.context = context;
        this.toolbarControllerListener = listener;
        this.permissionHandler = permissionHandler;
        databaseManager = DatabaseManager.getInstance(context);
        appPreferences = com.renreria.mate.persistence.Preferences.getAppPreferences(context);
        inkSpacePreferences = Preferences.getInkspaceAccountPreferences(context);
        cloudManager = MateCloudManager.getInstance(context);
        appEventBus = EventBusProvider.getAppEventBus();
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    protected BaseToolbarControllerListener getToolbarControllerListener() {
        return toolbarControllerListener;
    }

    protected PermissionHandler getPermissionHandler() {
        return permissionHandler;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    public int getMenuShown() {
        return menuShown;
    }

    public void setMenuShown(int menuShown) {
        this.menuShown = menuShown;
    }

    /**
     * Runs the export that the menu item id names on the selected notes; false when the id is no
     * export item.
     */
    protected boolean handleShareClick(int id) {
        // Image, document and WILL items only choose a MIME type here; their export runs after the
        // chain.
        ChooserMimeType type;
        if (id == R.id.library_overflow_menu_export_as_png) {
            type = ChooserMimeType.MIME_TYPE_PNG;
        } else if (id == R.id.library_overflow_menu_export_as_jpg) {
            type = ChooserMimeType.MIME_TYPE_JPEG;
        } else if (id == R.id.library_overflow_menu_export_as_pdf) {
            type = ChooserMimeType.MIME_TYPE_PDF;
        } else if (id == R.id.library_overflow_menu_export_as_svg) {
            type = ChooserMimeType.MIME_TYPE_SVG;
        } else if (id == R.id.library_overflow_menu_export_as_will) {
            type = ChooserMimeType.MIME_TYPE_WILL;
        } else if (id == R.id.library_overflow_menu_export_as_doc) {
            type = ChooserMimeType.MIME_TYPE_DOC;
        } else if (id == R.id.library_overflow_menu_export_as_pptx) {
            type = ChooserMimeType.MIME_TYPE_PPTX;
        } else if (id == R.id.library_overflow_menu_export_as_text) {
            // Text and video exports run their own flow and leave exportType unchanged.
            onExportAsTextClicked();
            return true;
        } else if (id == R.id.library_overflow_menu_export_as_video) {
            // Only the first selected note is exported as video, so the selection must hold at
            // least one note for get(0).
            ExportUtils.performInk2VideoExport(context, getExportNotes().get(0));
            return true;
        } else {
            // An id that is no export item leaves the click to the caller.
            return false;
        }
        // Stores the chosen type's MIME string; the PDF item, for example, leaves exportType at
        // MIME_TYPE_PDF's string.
        exportType = type.getMimeType();
        // DOC and PPTX go through the downloaded-document export; every other type goes through
        // the export by type, which also gets the analytics instance.
        if (type == ChooserMimeType.MIME_TYPE_DOC || type == ChooserMimeType.MIME_TYPE_PPTX) {
            ExportUtils.performDownloadedDocumentExport(context, getExportNotes(), type);
        } else {
            ExportUtils.performExportByType(context, getExportNotes(), type, FirebaseAnalyticsUtils.getInstance(context));
        }
        return true;
    }

    protected void onExportAsTextClicked() {
        // Text export works on the selected notes themselves, not on the named ExportNote list.
        ExportUtils.handleExportAsText(context, getExportAsTextListener(), getSelectedNotes());
    }

    private List<ExportNote> getExportNotes() {
        List<ExportNote> exportNotes = new ArrayList<>();
        // A new formatter per call, fixed to Locale.US so the digits and the name pattern don't
        // change with the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        for (Note note : getSelectedNotes()) {
            String name = "Note_" + format.format(new Date(note.getCreationDate()));
            // The first note keeps its plain name and each later one gets the count of notes
            // before it as a suffix, so three notes become nameA, nameB_1 and nameC_2; notes whose
            // creation times fall in the same second still get distinct names.
            exportNotes.add(new ExportNote(note, exportNotes.isEmpty() ? name : name + "_" + exportNotes.size()));
        }
        return exportNotes;
    }

    /**
     * Ends the selection the export acted on; screens with a selection close it.
     */
    protected void dismissSelection() {
    }

    /**
     * Shows again the menu that was open before the screen was recreated (getMenuShown()).
     */
    public void restoreMenu() {
    }

    /**
     * Only menuShown is kept; restoreDialogState reads it back.
     */
    protected void saveDialogState(Bundle bundle) {
        bundle.putInt(STATE_MENU_SHOWN, menuShown);
    }

    protected void restoreDialogState(Bundle bundle) {
        menuShown = bundle.getInt(STATE_MENU_SHOWN, 0);
    }

    protected abstract List<Note> getSelectedNotes();

    /**
     * The host that opens the text export: the toolbar's host when it does that.
     */
    protected ExportAsTextListener getExportAsTextListener() {
        BaseToolbarControllerListener host = getToolbarControllerListener();
        // No host, or a host that does not implement ExportAsTextListener, gives null, and that
        // null is passed on to ExportUtils.handleExportAsText.
        return host instanceof ExportAsTextListener ? (ExportAsTextListener) host : null;
    }

    public abstract void onShouldShowDialog(CustomDialog.TypeOfDialog typeOfDialog);

    public abstract void onConfigurationChanged(Configuration newConfig);

    public abstract void saveState(Bundle bundle);

    public abstract void restoreState(Bundle bundle);
}
