/*
 * The dialog is built only through its Builder, which fills the inflated layout's title,
 * description and two buttons from string resources. A resource id of 0 means "not set" and hides
 * that view, so the same layout serves one-button and two-button dialogs. Each button's handler
 * runs the caller's listener, then dismisses.
 */
package com.renreria.mate.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.renreria.mate.R;

/**
 * The app's dialog: a title, a description and one or two buttons. A button closes the dialog
 * after its listener has run.
 */
public class CustomDialog extends Dialog {

    /** What a dialog asks the user, for the callers that tell dialogs apart. */
    public enum TypeOfDialog {
        /**
         * Stored unchanged on the dialog; the dialog itself never reads it.
         */
        DELETE_NOTES,
        COMBINE_NOT_ALLOWED,
        SURVEY_REQUEST
    }

    /**
     * Null unless the builder was given a type.
     */
    private TypeOfDialog typeOfDialog;

    /**
     * Private, so every dialog comes from Builder.build; the layout is set here so build can look
     * up its views right away.
     */
    private CustomDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_custom);
    }

    public TypeOfDialog getTypeOfDialog() {
        return typeOfDialog;
    }

    /** Shows a dialog with the title, the message and an OK button. */
    public static Dialog showAlertDialog(Context context, @StringRes int title, @StringRes int message) {
        // With a null listener the OK button only closes the dialog.
        return showAlertDialog(context, title, message, R.string.custom_dialog_button_ok, null);
    }

    /** Shows a dialog with the title, the message and one button that runs listener. */
    public static Dialog showAlertDialog(Context context, @StringRes int title, @StringRes int message,
                                         @StringRes int button, View.OnClickListener listener) {
        CustomDialog dialog = new Builder(context)
                .setTitleText(title)
                .setDescriptionText(message)
                .setPositiveButtonText(button)
                .setPositiveButtonClickListener(listener)
                .build();
        dialog.show();
        return dialog;
    }

    public static class Builder {
        private final Context context;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        @StringRes private int title;
        @StringRes private int description;
        /**
         * Defaults to OK, so a dialog has a positive button unless a caller sets this to 0.
         */
        @StringRes private int positiveText = R.string.custom_dialog_button_ok;
        /**
         * Stays 0 unless set, which hides the second button.
         */
        @StringRes private int negativeText;
        private boolean cancelable = true;
        private TypeOfDialog typeOfDialog;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPositiveButtonClickListener(View.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButtonClickListener(View.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public Builder setTitleText(@StringRes int title) {
            this.title = title;
            return this;
        }

        public Builder setDescriptionText(@StringRes int description) {
            this.description = description;
            return this;
        }

        public Builder setPositiveButtonText(@StringRes int text) {
            positiveText = text;
            return this;
        }

        /** A dialog gets its second button only with a text for it. */
        public Builder setNegativeButtonText(@StringRes int text) {
            negativeText = text;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTypeOfDialog(TypeOfDialog typeOfDialog) {
            this.typeOfDialog = typeOfDialog;
            return this;
        }

        /**
         * The type and the cancelable flag are copied before the views are filled; setText hides
         * each view whose resource is 0. For example, a builder given only a title and
         * setPositiveButtonText(0) shows the title alone with no buttons.
         */
        public CustomDialog build() {
            final CustomDialog dialog = new CustomDialog(context);
            dialog.typeOfDialog = typeOfDialog;
            dialog.setCancelable(cancelable);
            setText(dialog.findViewById(R.id.custom_dialog_title), title);
            setText(dialog.findViewById(R.id.custom_dialog_description), description);
            bind(dialog, dialog.findViewById(R.id.custom_dialog_positive), positiveText, positiveListener);
            bind(dialog, dialog.findViewById(R.id.custom_dialog_negative), negativeText, negativeListener);
            return dialog;
        }

        /**
         * Resource id 0 is never a valid string, so it serves as the "hide this view" marker.
         */
        private static void setText(TextView view, @StringRes int text) {
            if (text != 0) {
                view.setText(text);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        /**
         * A hidden button still gets a handler, but a GONE view receives no clicks.
         */
        private static void bind(final Dialog dialog, Button button, @StringRes int text, final View.OnClickListener listener) {
            setText(button, text);
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(v);
                }
                // Dismissing after the listener lets the listener still read the dialog's views
                // before it closes.
                dialog.dismiss();
            });
        }
    }
}
