package com.renreria.mate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * A small dialog placed at a point of the screen: under an anchor view, at x/y, or inside a rect.
 */
public class AnchoredDialog extends Dialog {

    public AnchoredDialog(Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        show(location[0], location[1] + anchor.getHeight());
    }

    public void show(int x, int y) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = x;
            params.y = y;
            window.setAttributes(params);
        }
        show();
    }

    public void showInRect(View anchor, Rect bounds) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        showInRect(location[0], location[1] + anchor.getHeight(), bounds);
    }

    /** The dialog is placed at x/y, kept inside bounds when there are any. */
    public void showInRect(int x, int y, Rect bounds) {
        if (bounds == null) {
            show(x, y);
            return;
        }
        show(Math.max(bounds.left, Math.min(x, bounds.right)), Math.max(bounds.top, Math.min(y, bounds.bottom)));
    }
}
