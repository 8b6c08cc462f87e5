/*
 * The stage of the cloud sync, as the scheduler's syncStatus shows it.
 */
package com.renreria.mate.cloud.sync

enum class CloudSyncStatus {
    NOT_SYNCED,
    SYNCING,
    SYNCED,
    FAILED
}
