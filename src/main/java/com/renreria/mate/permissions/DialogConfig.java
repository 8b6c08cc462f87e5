/*
 * Holds the four string resource ids of a permission dialog; each setter returns this so calls
 * chain, as in new DialogConfig().setTitle(t).setPositiveButton(p), and AppCompatDialogProvider
 * reads them through the getters.
 */
package com.renreria.mate.permissions;

import androidx.annotation.StringRes;

/**
 * Texts of a permission dialog, as string resources; 0 means the part is not shown.
 */
public class DialogConfig {
    /**
     * Fields never set keep Java's int default of 0, which leaves that part out of the dialog.
     */
    @StringRes private int title;
    @StringRes private int message;
    @StringRes private int positiveButton;
    @StringRes private int negativeButton;

    /**
     * The id is not checked; passing 0 leaves this part out again.
     */
    public DialogConfig setTitle(@StringRes int title) {
        this.title = title;
        return this;
    }

    public DialogConfig setMessage(@StringRes int message) {
        this.message = message;
        return this;
    }

    public DialogConfig setPositiveButton(@StringRes int positiveButton) {
        this.positiveButton = positiveButton;
        return this;
    }

    public DialogConfig setNegativeButton(@StringRes int negativeButton) {
        this.negativeButton = negativeButton;
        return this;
    }

    public int getTitle() {
        return title;
    }

    public int getMessage() {
        return message;
    }

    public int getPositiveButton() {
        return positiveButton;
    }

    public int getNegativeButton() {
        return negativeButton;
    }
}
