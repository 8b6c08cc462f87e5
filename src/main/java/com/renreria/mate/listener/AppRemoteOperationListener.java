package com.renreria.mate.listener;

/**
 * Told when a remote operation started for the caller (a login) has completed. Older callers
 * implement the no-argument form; LoginController reports with the outcome, and only a successful
 * one reaches the no-argument form.
 */
public interface AppRemoteOperationListener {
    void onOperationCompleted();

    default void onOperationCompleted(Boolean success) {
        if (Boolean.TRUE.equals(success)) {
            onOperationCompleted();
        }
    }
}
