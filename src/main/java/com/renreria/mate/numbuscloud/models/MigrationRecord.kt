package com.renreria.mate.numbuscloud.models

/** One document the server moved to the account's Nimbus cloud. */
data class MigrationRecord(val documentId: String? = null, val versionNumber: Int = 0)
