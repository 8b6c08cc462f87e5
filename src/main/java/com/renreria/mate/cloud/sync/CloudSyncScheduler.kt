package com.renreria.mate.cloud.sync

import androidx.lifecycle.LiveData

/** Runs the note sync with the cloud and reports how far it got. */
interface CloudSyncScheduler {
    val syncStatus: LiveData<CloudSyncStatus>
}
