package com.renreria.mate.util

import android.content.Context

import com.renreria.authentication.UserManager
import com.renreria.authentication.listeners.BuildUserListener
import com.renreria.authentication.models.RenreriaUser
import com.renreria.cdl.enums.InkDeviceType
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences

object DeviceRegisterUtil {

    val log = WLog(this, true)

    /**
     * Register selected device to InkSpace
     *
     * @param context used to reach the user manager and the account preferences
     * @param lastPairedDevice device queued for registration before all pending ones are sent
     */
    fun registerDeviceAssets(context: Context, lastPairedDevice : InkDeviceType) {
        val userManager = UserManager.getInstance(context, MateConfiguration.userConfig)
        // Without an active user the device is never queued, so it is not kept for later.
        if (!userManager.hasActiveUser()) {
            return
        }
        val preferences = Preferences.getInkspaceAccountPreferences(context)
        // Queued before the loop so that this device is sent together with any still pending from
        // earlier failed attempts.
        preferences.addDeviceToRegister(lastPairedDevice)
        for (deviceType in preferences.registerDevices) {
            val deviceAsset = DeviceAssetUtils.createDeviceAsset(userManager.getActiveUser(), deviceType)
            userManager.registerAsset(deviceAsset, object : BuildUserListener {
                override fun onUserBuild(user: RenreriaUser) {
                    // Registered devices no longer need to stay queued
                    preferences.removeDeviceToRegister(deviceType)
                }

                // The device stays queued after a failure and is retried on the next call.
                override fun onError(error: UserManager.Error) {
                    log.e("Registering device asset failed for $deviceType: $error")
                }
            })
        }
    }
}
