package com.renreria.mate.permissions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the explanation and go-to-settings dialogs of Permissions.
 */
public interface DialogProvider {
    Dialog createDialog(Context context, DialogConfig config, DialogInterface.OnClickListener positiveListener,
                        DialogInterface.OnClickListener negativeListener);
}
