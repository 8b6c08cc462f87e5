package com.renreria.mate.numbuscloud.models

/**
 * A local document as sync sees it: its cloud id and the cloud version it last synced with (none
 * before its first upload), whether it changed since, or was deleted on this device.
 */
data class DocumentSyncInfo(
        val cloudId: String?,
        val version: Int,
        val isModified: Boolean,
        val isDeleted: Boolean,
        val localId: String?
)
