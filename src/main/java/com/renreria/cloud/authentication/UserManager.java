package com.renreria.cloud.authentication;

/**
 * User manager. Contains methods for the user management operations.
 */
public interface UserManager {

    /**
     * Failure causes passed to onError by the listeners in this package.
     */
    enum Error {
        ESTABLISHING_CONNECTION,
        GETTING_ACCESS_TOKEN,
        BUILDING_USER,
        USER_ID_NOT_FOUND,
        INVALID_USER_LOGIN_DATA,
        UNAUTHORIZED,
        INVALID_ACCESS_TOKEN,
        GENERATING_SESSION_ID
    }

    /**
     * Retrieves the currently logged in user.
     * <p>
     *
     * @return the current logged in user, or null if none was found.
     */
    RenreriaUser getActiveUser();

    /**
     * Convenience method that returns whether the user session has expired.
     *
     * @return true if the user session has expired, false otherwise.
     */
    boolean isSessionExpired();

    /**
     * Checks if a user logged was logged in on the current device.
     * <p>
     *
     * @return true if a user is logged in, false otherwise.
     */
    boolean hasActiveUser();

    /**
     * Registers a listener to the manager.
     *
     * @param listener - the listener instance
     */
    void registerAuthenticationListener(UserAuthenticationListener listener);

    /**
     * Removes a listener from the manager
     *
     * @param listener - the listener instance
     */
    void unRegisterAuthenticationListener(UserAuthenticationListener listener);

    /**
     * Removes all the UserAuthenticationListeners registered by external entities.
     */
    void clearExternalAuthenticationListeners();

    /**
     * Should be called when the host app is resumed.
     * Checks if the user session is still valid.
     */
    void onApplicationRelaunched();

    /**
     * Proceeds with the login.
     *
     * @param listener additional listener on specific login operation
     */
    void login(UserAuthenticationListener listener);

    /**
     * Proceeds with the logout.
     *
     * @param listener additional listener on specific logout operation
     */
    void logout(UserAuthenticationListener listener);

    /**
     * Updates the user info.
     *
     * @param listener additional listener on specific user info update operation
     */
    void updateUserInfo(BuildUserListener listener);

    /**
     * Registers the asset to the local user, so the user can access the newly created asset.
     *
     * @param asset    the asset that needs to be registered
     * @param listener additional listener on specific register asset operation
     */
    void registerAsset(Asset asset, BuildUserListener listener);
}
