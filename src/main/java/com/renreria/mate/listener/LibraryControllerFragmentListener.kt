package com.renreria.mate.listener

/** What a library dialog asks of the screen that shows it. */
interface LibraryControllerFragmentListener {
    fun onDialogDismissed()
    fun onAccessoriesRequest()
    fun onBambooPaperRequest()
    /** isLogin: sign in with an existing account; false: sign up. */
    fun onInkSpaceAuthenticationRequest(isLogin: Boolean, onOperationCompleted: AppRemoteOperationListener)
    fun onLoggedIn()
    fun subscribeForLogin(onWhatsNewRemoteOperationCompleted: AppRemoteOperationListener)
}
