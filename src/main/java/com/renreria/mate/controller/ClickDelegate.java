/*
 * Hands a click listener to an implementer, which decides where it applies.
 */
package com.renreria.mate.controller;

import android.view.View;

public interface ClickDelegate {
    void delegateClickHandling(View.OnClickListener clickListener);
}
