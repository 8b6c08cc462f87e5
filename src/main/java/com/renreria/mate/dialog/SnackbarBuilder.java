package com.renreria.mate.dialog;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Builds a Snackbar on the given view with the set text and duration.
 */
public class SnackbarBuilder {
    private final View view;
    private String text = "";
    private int duration = Snackbar.LENGTH_SHORT;

    public SnackbarBuilder(View view) {
        this.view = view;
    }

    public SnackbarBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public SnackbarBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public Snackbar build() {
        return Snackbar.make(view, text, duration);
    }
}
