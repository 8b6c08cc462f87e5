package com.renreria.mate.controller;

/**
 * A controller that holds listeners, scanners or dialogs and must release them when its screen goes.
 */
public interface Disposable {
    void dispose();
}
