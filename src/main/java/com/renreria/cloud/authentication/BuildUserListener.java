package com.renreria.cloud.authentication;

/**
 * Listener triggered by user building operations.
 */
public interface BuildUserListener extends UserOperationErrorListener {

    /**
     * Triggered when the user building operation completes.
     *
     * @param user logged user
     */
    void onUserBuild(RenreriaUser user);
}
