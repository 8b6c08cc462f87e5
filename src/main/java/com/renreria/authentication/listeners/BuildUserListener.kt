package com.renreria.authentication.listeners

import com.renreria.authentication.UserManager
import com.renreria.authentication.models.RenreriaUser

/**
 * Told when a user was built from a fresh token, or why it was not.
 */
interface BuildUserListener {
    fun onUserBuild(user: RenreriaUser)

    fun onError(error: UserManager.Error)
}
