/*
 * Gives empty bodies for the user-built, logout and error callbacks, so a subclass overrides only
 * the ones it needs.
 */
package com.renreria.cloud.authentication;

/**
 * User authentication listener. Triggered by login/logout operations.
 */
public abstract class UserAuthenticationListener implements BuildUserListener, UserLogoutListener {

    @Override
    public void onUserLogout() {

    }

    @Override
    public void onError(UserManager.Error error) {

    }

    @Override
    public void onUserBuild(RenreriaUser user) {

    }
}
