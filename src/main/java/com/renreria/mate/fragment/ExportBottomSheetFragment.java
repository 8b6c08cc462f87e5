/*
 * Shows the export menu built by ListMenuFactory in a bottom sheet. Before showing the sheet, the
 * host sets the menu data, an optional theme and the listeners through the setters, and
 * onCreateView builds the rows from them. Dismiss and cancel reach the host's listeners after the
 * base class has handled them.
 */
package com.renreria.mate.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renreria.mate.dialog.ListMenuFactory;
import com.renreria.mate.dialog.MenuData;
import com.renreria.mate.dialog.MenuItemData;

import java.util.List;

/**
 * The export menu as a bottom sheet (phones): a row click is handed on and closes the sheet.
 */
public class ExportBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Held only in memory and not in the saved state, so a sheet recreated by the system comes
     * back with this null.
     */
    private List<MenuData<MenuItemData>> menuData;
    /**
     * A style resource id; zero means the menu uses the fragment's context without a theme.
     */
    private int menuTheme;
    private View.OnClickListener onClickListener;
    private DialogInterface.OnDismissListener dismissListener;
    private DialogInterface.OnCancelListener cancelListener;

    public static ExportBottomSheetFragment newInstance() {
        return new ExportBottomSheetFragment();
    }

    public void setMenuData(List<MenuData<MenuItemData>> menuData) {
        this.menuData = menuData;
    }

    public void setMenuTheme(int menuTheme) {
        this.menuTheme = menuTheme;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (menuData == null) {
            // Restored after a configuration change without its menu: the caller shows a new one.
            dismissAllowingStateLoss();
            return null;
        }
        return ListMenuFactory.getExportViewForMenu(menuData,
                menuTheme != 0 ? new ContextThemeWrapper(requireContext(), menuTheme) : requireContext(), v -> {
                    if (onClickListener != null) onClickListener.onClick(v);
                    dismiss();
                });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) dismissListener.onDismiss(dialog);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // A cancel, such as a back press or a touch outside, is followed by onDismiss too, so a
        // host that sets both listeners hears of the same closing twice.
        super.onCancel(dialog);
        if (cancelListener != null) cancelListener.onCancel(dialog);
    }
}
