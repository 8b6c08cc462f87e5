package com.renreria.mate.listener;

/** Gets the back press first; true when it was handled. */
public interface OnBackPressedListener {

    boolean onBackPressed();
}
