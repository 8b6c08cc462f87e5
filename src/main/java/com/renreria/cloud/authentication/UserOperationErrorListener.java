package com.renreria.cloud.authentication;

/**
 * Listener triggered by errors of user operations.
 */
public interface UserOperationErrorListener {

    /**
     * Triggered if an error occurs during the operation.
     *
     * @param error the occurred error
     */
    void onError(UserManager.Error error);

}
