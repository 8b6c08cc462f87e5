package com.renreria.mate.listener;

/**
 * Host that shows the account login when a job needs a signed-in user.
 */
public interface InkspaceLoginListener {
    void onInkSpaceLoginRequested();
}
