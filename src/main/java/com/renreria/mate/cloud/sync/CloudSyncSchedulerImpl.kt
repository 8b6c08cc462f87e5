package com.renreria.mate.cloud.sync

import android.content.Context
import androidx.lifecycle.MutableLiveData
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud
import com.renreria.mate.cloud.updateUserId
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.view.utils.SingletonHolder
import com.renreria.nimbus.authentication.NimbusAuthenticator

class CloudSyncSchedulerImpl private constructor(private val context: Context) : CloudSyncScheduler {

    companion object : SingletonHolder<CloudSyncSchedulerImpl, Context>({ CloudSyncSchedulerImpl(it.applicationContext) })

    override val syncStatus = MutableLiveData(CloudSyncStatus.NOT_SYNCED)

    override val sessionExpired = MutableLiveData(LiveDataEvent(false))

    override fun onLogin(userId: String) {
        sessionExpired.value = LiveDataEvent(false)
        switchUser()
        DatabaseManager.getInstance(context).reloadLibrary()
        // The signed-in account's library is read: its first download is done.
        Preferences.getInkspaceAccountPreferences(context).setInitDownload(false)
    }

    override fun onLogout() {
        switchUser()
    }

    /** The cloud store is set up again, so it picks up the changed sync switch. */
    fun onSyncEnabledChanged() {
        switchUser()
    }

    /** The cloud store follows the account that is signed in now, as at the app's start. */
    private fun switchUser() {
        RenreriaCloud.getCloudManager(context, MateConfiguration.getCloudConfig()).updateUserId(context, NimbusAuthenticator)
    }
}
