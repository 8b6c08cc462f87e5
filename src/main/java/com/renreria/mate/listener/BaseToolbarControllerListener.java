package com.renreria.mate.listener;

import androidx.appcompat.widget.Toolbar;

/**
 * Host of a screen whose toolbar menu layout is inflated into the toolbar by the host.
 */
public interface BaseToolbarControllerListener {
    void initToolbarMenu(Toolbar toolbarView, int res);
}
