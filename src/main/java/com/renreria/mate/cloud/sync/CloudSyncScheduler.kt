package com.renreria.mate.cloud.sync

import androidx.lifecycle.LiveData
import com.renreria.mate.event.LiveDataEvent

/** Runs the note sync with the cloud and reports how far it got. */
interface CloudSyncScheduler {
    val syncStatus: LiveData<CloudSyncStatus>

    /** True once the account's session has expired, until the next login. */
    val sessionExpired: LiveData<LiveDataEvent<Boolean>>

    /** The notes are now the signed-in account's. */
    fun onLogin(userId: String)

    /** Back to the notes of no account. */
    fun onLogout()
}
