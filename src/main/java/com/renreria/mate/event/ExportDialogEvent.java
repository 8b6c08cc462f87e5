/*
 * Event handing an Android Dialog to subscribers of export events.
 */
package com.renreria.mate.event;

import android.app.Dialog;

public class ExportDialogEvent {

    private Dialog dialog;

    public ExportDialogEvent(Dialog dialog) {
        this.dialog = dialog;
    }

    public Dialog getDialog() {
        return dialog;
    }

}
