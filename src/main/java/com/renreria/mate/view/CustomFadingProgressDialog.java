package com.renreria.mate.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.renreria.mate.R;
import com.renreria.mate.listener.OnBackPressedListener;

/**
 * A modal progress overlay with a line of text, shown while the app works in the background.
 */
public class CustomFadingProgressDialog extends Dialog {

    private final TextView progressTxt;
    private OnBackPressedListener onBackPressedListener;

    public CustomFadingProgressDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_fading_progress);
        setCancelable(false);
        progressTxt = findViewById(R.id.progress_text);
    }

    /** The listener, if any, gets back presses; unhandled ones close the dialog. */
    public CustomFadingProgressDialog(@NonNull Context context, @StyleRes int themeResId, OnBackPressedListener onBackPressedListener) {
        this(context, themeResId);
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedListener == null || !onBackPressedListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void setProgressTxt(String text) {
        progressTxt.setText(text);
    }
}
