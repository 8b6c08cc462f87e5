package com.renreria.cloud.authentication;

/**
 * Bridge listener. Used to decouple the access token retrieval from the login session generation.
 */
public interface SessionGeneratedListener {

    /**
     * Called when a valid sessionId is received.
     *
     * @param sessionId - the valid sessionId.
     */
    void onSessionReceived(String sessionId);

    /**
     * Called when an error occurs during session generation.
     */
    void onError(UserManager.Error error);
}
