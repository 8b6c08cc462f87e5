/*
 * Chooses the user id that CloudManager works with. A logged-in user's id comes from
 * getCloudManagerUserId, which caches it in app preferences. Without a logged-in user, the legacy
 * id or an empty string is used.
 */
package com.renreria.mate.cloud

import android.content.Context
import cloud.renreria.com.wacomcloud.manager.CloudManager
import com.renreria.mate.preferences.Preferences
import com.renreria.nimbus.authentication.NimbusAuthenticator

fun CloudManager.updateUserId(context: Context, authenticator: NimbusAuthenticator) {
    userId = when {
        authenticator.hasLoggedUser -> getCloudManagerUserId(context, authenticator)
        else -> {
            val preferences = Preferences.getAppPreferences(context)
            // This is true when preferences report the migration as not completed, so the legacy
            // id is used only in that state.
            val isMigrationExecuted = !preferences.isNimbusMigrationCompleted()
            if (authenticator.hasLegacyUser() && isMigrationExecuted) {
                authenticator.legacyUserId ?: ""
            } else {
                ""
            }
        }
    }
}

fun getCloudManagerUserId(context: Context, authenticator: NimbusAuthenticator): String? {
    return authenticator.userGigiyaId?.let { gigiyaUid ->
        val preferences = Preferences.getAppPreferences(context)
        // The chosen id is stored per userGigiyaId on the first call, so later calls return the
        // saved id even if the legacy state changes.
        preferences.getStorageUserId(gigiyaUid) ?: run {
            // The legacy id is used only when hasLegacyUser is true; otherwise the userGigiyaId
            // itself is used.
            val nimbusUid = authenticator.legacyUserId?.let { legacyId ->
                if (authenticator.hasLegacyUser()) legacyId else null
            }?.let { uid ->
                uid
            } ?: gigiyaUid
            preferences.setStorageUserId(gigiyaUid, nimbusUid)
            nimbusUid
        }
    }
}
