package com.renreria.cloud.authentication;

/**
 * Does not extend UserOperationErrorListener, so this type alone has no error callback.
 */
public interface UserLogoutListener {

    /**
     * Called when the user logged out.
     */
    void onUserLogout();
}
