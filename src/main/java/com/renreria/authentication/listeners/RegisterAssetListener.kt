/*
 * Callback pair: onAssetRegistered carries no data, onError carries a UserManager.Error.
 */
package com.renreria.authentication.listeners

import com.renreria.authentication.UserManager

interface RegisterAssetListener {
    fun onAssetRegistered()

    fun onError(error: UserManager.Error)
}
