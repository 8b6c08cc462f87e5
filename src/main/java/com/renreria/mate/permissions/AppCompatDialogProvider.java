/*
 * Turns a DialogConfig into an AppCompat AlertDialog that has only the parts whose string resource
 * id is not 0.
 */
package com.renreria.mate.permissions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * The default DialogProvider: an AppCompat AlertDialog with the configured texts.
 */
public class AppCompatDialogProvider implements DialogProvider {

    @Override
    public Dialog createDialog(Context context, DialogConfig config, DialogInterface.OnClickListener positiveListener,
                               DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // With every id left at 0, the dialog has no title, no message and no buttons.
        if (config.getTitle() != 0) {
            builder.setTitle(config.getTitle());
        }
        if (config.getMessage() != 0) {
            builder.setMessage(config.getMessage());
        }
        if (config.getPositiveButton() != 0) {
            // A listener is attached only with its button, so a button id of 0 means its listener
            // is never called.
            builder.setPositiveButton(config.getPositiveButton(), positiveListener);
        }
        if (config.getNegativeButton() != 0) {
            builder.setNegativeButton(config.getNegativeButton(), negativeListener);
        }
        // create() builds the dialog but does not show it; the caller shows it.
        return builder.create();
    }
}
