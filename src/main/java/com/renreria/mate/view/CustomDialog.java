package com.renreria.mate.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.renreria.mate.R;

/**
 * The app's message dialog: a title, a description and up to two buttons. A button without a
 * click listener closes the dialog.
 */
public class CustomDialog extends Dialog {

    public enum TypeOfDialog {
        SURVEY_REQUEST,
        DELETE_NOTES,
        COMBINE_NOT_ALLOWED
    }

    private TypeOfDialog typeOfDialog;

    private CustomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
    }

    public TypeOfDialog getTypeOfDialog() {
        return typeOfDialog;
    }

    private void setButton(int id, @StringRes int text, View.OnClickListener listener) {
        Button button = findViewById(id);
        if (text == 0) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(listener != null ? listener : v -> dismiss());
    }

    public static class Builder {
        private final Context context;
        @StringRes private int title;
        @StringRes private int description;
        @StringRes private int positiveText;
        @StringRes private int negativeText;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        private TypeOfDialog typeOfDialog;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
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

        public Builder setNegativeButtonText(@StringRes int text) {
            negativeText = text;
            return this;
        }

        public Builder setPositiveButtonClickListener(View.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButtonClickListener(View.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public Builder setTypeOfDialog(TypeOfDialog typeOfDialog) {
            this.typeOfDialog = typeOfDialog;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CustomDialog build() {
            CustomDialog dialog = new CustomDialog(context);
            dialog.typeOfDialog = typeOfDialog;
            dialog.setCancelable(cancelable);
            TextView titleView = dialog.findViewById(R.id.custom_dialog_title);
            if (title != 0) titleView.setText(title); else titleView.setVisibility(View.GONE);
            TextView descriptionView = dialog.findViewById(R.id.custom_dialog_description);
            if (description != 0) descriptionView.setText(description); else descriptionView.setVisibility(View.GONE);
            dialog.setButton(R.id.custom_dialog_button_positive, positiveText, positiveListener);
            dialog.setButton(R.id.custom_dialog_button_negative, negativeText, negativeListener);
            return dialog;
        }
    }
}
