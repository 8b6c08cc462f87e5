/*
 * Shows a note's thumbnail and text in one Dialog that is built once from a layout and reused for
 * every preview. A caller fills a QuickPreviewBuilder with the note id, its rotation, the text, an
 * anchor and the listeners, then passes it to showQuickPreview. That method refills the dialog's
 * views from the builder and then either shows the dialog or, if it is already up, calls the show
 * listener again. isShowing and dismiss act on the same dialog.
 */
package com.renreria.mate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.util.RasterCacheUtils;

import java.io.File;

/**
 * A larger look at a library note while the finger stays on it: its thumbnail turned the note's
 * way and its date, in a dialog over the library.
 */
public class QuickPreviewHelper {

    /**
     * Holds the settings for one preview, which showQuickPreview reads straight from its fields;
     * any setting left unset stays null, or 0 for the rotation, which means no turn.
     */
    public static class QuickPreviewBuilder {
        private String text;
        private float rotation;
        private String noteId;
        private View anchor;
        private DialogInterface.OnShowListener onShowListener;
        private DialogInterface.OnDismissListener onDismissListener;

        public QuickPreviewBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public QuickPreviewBuilder setRotation(float rotation) {
            this.rotation = rotation;
            return this;
        }

        public QuickPreviewBuilder setNoteId(String noteId) {
            this.noteId = noteId;
            return this;
        }

        public QuickPreviewBuilder setAnchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public QuickPreviewBuilder setOnShowListener(DialogInterface.OnShowListener onShowListener) {
            this.onShowListener = onShowListener;
            return this;
        }

        public QuickPreviewBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }
    }

    private final Dialog dialog;

    public QuickPreviewHelper(Context context, int layoutRes) {
        // The dialog and its content are created only here, so each showQuickPreview call finds
        // and refills the same views.
        dialog = new Dialog(context);
        dialog.setContentView(layoutRes);
    }

    /**
     * The thumbnail is drawn turned by the note's orientation; the frame takes the turned shape.
     */
    public void showQuickPreview(QuickPreviewBuilder builder) {
        ((TextView) dialog.findViewById(R.id.quick_preview_text)).setText(builder.text);
        ImageView image = dialog.findViewById(R.id.quick_preview_image);
        File thumb = RasterCacheUtils.getThumbFile(dialog.getContext(), builder.noteId);
        if (thumb.exists()) {
            // decodeFile gives null for a file it can't decode; setImageBitmap(null) then leaves
            // the view with no image rather than the placeholder.
            Bitmap bitmap = BitmapFactory.decodeFile(thumb.getPath());
            if (bitmap != null && builder.rotation != 0) {
                // The bitmap itself is turned, so the frame takes the turned shape.
                Matrix matrix = new Matrix();
                matrix.postRotate(builder.rotation);
                // With filtering on, the turned bitmap is a new one whose size fits the turn, so a
                // 100x150 thumbnail turned by 90 becomes 150x100.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            image.setImageBitmap(bitmap);
        } else {
            image.setImageResource(R.drawable.library_item_placeholder);
        }
        // Only quarter turns swap width and height; 0, 180 or any other angle keeps the short side
        // as the minimum width.
        boolean turned = builder.rotation == 90 || builder.rotation == 270;
        image.setMinimumWidth(dialog.getContext().getResources().getDimensionPixelSize(turned ? R.dimen.quick_preview_long_side : R.dimen.quick_preview_short_side));
        dialog.setOnShowListener(builder.onShowListener);
        dialog.setOnDismissListener(builder.onDismissListener);
        // Without an anchor the views are filled but nothing is shown. Dialog calls its show
        // listener only when it appears, so for a dialog that is already up the listener is called
        // here directly.
        if (builder.anchor != null && !dialog.isShowing()) {
            dialog.show();
        } else if (dialog.isShowing() && builder.onShowListener != null) {
            builder.onShowListener.onShow(dialog);
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
