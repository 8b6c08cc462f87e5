/*
 * Builds and shows context menus, export menus and tag-editing dialogs, either as an anchored
 * popup dialog or as a bottom sheet. The click, dismiss and cancel listeners and the keepShowing
 * flag are set through setters and read when a dialog is built or dismissed, so they need to be
 * set before a show call. Each anchored show replaces the dialog field with a new AnchoredDialog
 * whose dismiss or cancel resets menuShown to NO_MENU_SHOWN and then forwards to the registered
 * listener. Tag dialogs report the applied and removed tags to a delegate when they are dismissed.
 * dismissContextMenuDialog and isContextMenuDialogShowing look only at the anchored dialog, not at
 * the bottom sheet or the export fragment.
 */
package com.renreria.mate.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.fragment.ExportBottomSheetFragment;
import com.renreria.mate.undo.OperationManager;
import com.renreria.mate.view.TagsDialogContentView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

public class ContextMenuHelper {

    /**
     * Values of menuShown, also listed in the MenuShown IntDef. The helper itself only ever writes
     * NO_MENU_SHOWN, so the other two must be set by callers through setMenuShown.
     */
    public static final short NO_MENU_SHOWN = 0;
    public static final short SELECTION_MENU_SHOWN = 1;
    public static final short LAYER_MENU_SHOWN = 2;

    private static final int DEFAULT_LIST_LAYOUT = R.layout.context_menu_holder;
    private static final int DEFAULT_LIST_ITEM_LAYOUT = R.layout.context_menu_text_view;

    private final Context context;

    /**
     * Most recently built or adopted anchored dialog; each show call overwrites it.
     */
    private AnchoredDialog dialog;
    private BottomSheetDialog bottomSheetDialog;
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnCancelListener onCancelListener;
    private int menuShown;
    private View.OnClickListener onClickListener;
    /**
     * Read only when an item click listener is built, so a change affects menus built afterwards,
     * not one already showing.
     */
    private boolean keepShowing;

    public ContextMenuHelper(Context context) {
        this.context = context;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void keepShowingAfterClick(boolean keepShowing) {
        this.keepShowing = keepShowing;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void showTagMenuBottomSheet(final List<Note> notes, final int defaultTabIndex, final TagDialogClickDelegate listener) {
        // The bottom sheet gets no cancel listener; tag changes are reported only through its
        // dismiss listener.
        bottomSheetDialog = new BottomSheetDialog(context);

        TagsDialogContentView tagsDialogContentView = TagManagerDialogBuilder.getContentView(context, notes, defaultTabIndex);

        bottomSheetDialog.setContentView(tagsDialogContentView);
        bottomSheetDialog.setOnDismissListener(getTagsDismissListener(tagsDialogContentView, listener));

        bottomSheetDialog.show();
    }

    public void showTagMenu(final View anchor, final List<Note> notes, final int defaultTabIndex, final TagDialogClickDelegate listener) {
        dialog = getAnchoredDialog(notes, defaultTabIndex, listener);
        dialog.show(anchor);
    }

    public void showExportMenu(FragmentManager fragmentManager, final List<MenuData<MenuItemData>> menuData, final int menuTheme) {
        // The listeners current at this call are handed to the fragment. The dialog field is left
        // untouched, so dismissContextMenuDialog does not close this sheet.
        ExportBottomSheetFragment exportBottomSheetFragment = ExportBottomSheetFragment.newInstance();
        exportBottomSheetFragment.setMenuData(menuData);
        exportBottomSheetFragment.setMenuTheme(menuTheme);
        exportBottomSheetFragment.setOnClickListener(onClickListener);
        exportBottomSheetFragment.setDismissListener(onDismissListener);
        exportBottomSheetFragment.setOnCancelListener(onCancelListener);
        exportBottomSheetFragment.show(fragmentManager, "Export Bottom Sheet");
    }

    public void showExportMenu(final View anchor, final List<MenuData<MenuItemData>> menuData, final int menuTheme) {
        dialog = getAnchoredDialog(menuData, menuTheme);
        dialog.show(anchor);
    }

    public void showMenu(final View anchor, final MenuData<? extends MenuItemData> menuData, final int menuTheme) {
        dialog = getAnchoredDialog(menuData, menuTheme);
        dialog.show(anchor);
    }

    public void showMenu(final View anchor, final Rect bounds, final MenuData<? extends MenuItemData> menuData, final int menuTheme) {
        dialog = getAnchoredDialog(menuData, menuTheme);
        dialog.showInRect(anchor, bounds);
    }

    public void showMenu(final int x, final int y, final Rect bounds, final MenuData<? extends MenuItemData> menuData, final int menuTheme) {
        dialog = getAnchoredDialog(menuData, menuTheme);
        dialog.showInRect(x, y, bounds);
    }

    public void showMenu(final int x, final int y, final MenuData<? extends MenuItemData> menuData, final int menuTheme) {
        dialog = getAnchoredDialog(menuData, menuTheme);
        dialog.show(x, y);
    }

    private AnchoredDialog getAnchoredDialog(final MenuData<? extends MenuItemData> menuData, final int menuTheme) {
        dialog = new AnchoredDialog(context, menuTheme);

        // The click listener captures onClickListener and keepShowing as they are now, while the
        // dismiss and cancel lambdas below read the listener fields when the event fires, so they
        // use whatever listener is set at that time.
        View.OnClickListener onItemClickListener = getItemClickListener(dialog, onClickListener, keepShowing);

        View v = ListMenuFactory.getContentViewForMenu(menuData, dialog.getContext(), onItemClickListener);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(v);
        dialog.setOnDismissListener(di -> {
            setMenuShown(NO_MENU_SHOWN);
            if (onDismissListener != null) {
                onDismissListener.onDismiss(di);
            }
        });
        dialog.setOnCancelListener(di -> {
            setMenuShown(NO_MENU_SHOWN);
            if (onCancelListener != null) {
                onCancelListener.onCancel(di);
            }
        });
        return dialog;
    }

    private AnchoredDialog getAnchoredDialog(final List<MenuData<MenuItemData>> menuData, final int menuTheme) {
        dialog = new AnchoredDialog(context, menuTheme);

        View.OnClickListener onItemClickListener = getItemClickListener(dialog, onClickListener, keepShowing);

        // Same wiring as the single-menu overload, but the content view is built from a list of
        // menu sections through the export layout.
        View v = ListMenuFactory.getExportViewForMenu(menuData, dialog.getContext(), onItemClickListener);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(v);
        dialog.setOnDismissListener(di -> {
            setMenuShown(NO_MENU_SHOWN);
            if (onDismissListener != null) {
                onDismissListener.onDismiss(di);
            }
        });
        dialog.setOnCancelListener(di -> {
            setMenuShown(NO_MENU_SHOWN);
            if (onCancelListener != null) {
                onCancelListener.onCancel(di);
            }
        });
        return dialog;
    }

    private AnchoredDialog getAnchoredDialog(final List<Note> notes, final int defaultTabIndex, final TagDialogClickDelegate listener) {
        // The tag dialog has no cancel listener; its dismiss listener reports the tag changes and
        // then resets the menu state.
        dialog = new AnchoredDialog(context, R.style.ContextMenu_OverFlow);

        TagsDialogContentView tagsDialogContentView = TagManagerDialogBuilder.getContentView(context, notes, defaultTabIndex);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(tagsDialogContentView);
        dialog.setOnDismissListener(getTagsDismissListener(tagsDialogContentView, listener));
        return dialog;
    }

    /**
     * Adopts a dialog built elsewhere and installs only the dismiss handling; no cancel listener
     * is attached to it.
     */
    public void setAnchoredDialog(AnchoredDialog dialog) {
        this.dialog = dialog;
        this.dialog.setOnDismissListener(di -> {
            setMenuShown(NO_MENU_SHOWN);
            if (onDismissListener != null) {
                onDismissListener.onDismiss(di);
            }
        });
    }

    private DialogInterface.OnDismissListener getTagsDismissListener(final TagsDialogContentView tagsDialogContentView, final TagDialogClickDelegate listener) {
        return di -> {

            // The tags are read from the content view when the dialog is dismissed, so they
            // reflect every choice made while it was open.
            String[] tagsToApply = tagsDialogContentView.getAppliedTags();
            String[] tagsToRemove = tagsDialogContentView.getRemovedTags();

            listener.onTagsUpdated(Arrays.asList(tagsToApply), Arrays.asList(tagsToRemove));

            setMenuShown(NO_MENU_SHOWN);
            if (onDismissListener != null) {
                onDismissListener.onDismiss(di);
            }
        };
    }

    private View.OnClickListener getItemClickListener(final DialogInterface dialog, final View.OnClickListener clickDelegate, final boolean keepShowing) {
        return (View view) -> {

            if (clickDelegate != null) {
                clickDelegate.onClick(view);
            }
            // The menu stays open only when keepShowing is true and the operation manager can
            // redo. For example, keepShowing false always closes it, and keepShowing true with
            // canRedo false also closes it.
            if (!keepShowing || !OperationManager.Companion.getInstance().canRedo()) {
                setMenuShown(NO_MENU_SHOWN);
                dialog.dismiss();
            }
        };
    }

    public void dismissContextMenuDialog() {
        // Does nothing before any anchored dialog has been built. menuShown is reset here and
        // again by the dismiss listener.
        if (dialog == null) return;
        setMenuShown(NO_MENU_SHOWN);
        dialog.dismiss();
    }

    public boolean isContextMenuDialogShowing() {
        // False before any anchored dialog exists, and also while only a bottom sheet or export
        // fragment is showing.
        return dialog != null && dialog.isShowing();
    }

    public void setMenuShown(final int menu) {
        this.menuShown = menu;
    }

    public int getMenuShown() {
        return menuShown;
    }

    /**
     * Source-only int annotation limiting annotated values to the three menu-state constants for
     * lint checks.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NO_MENU_SHOWN, SELECTION_MENU_SHOWN, LAYER_MENU_SHOWN})
    public @interface MenuShown {}
}
