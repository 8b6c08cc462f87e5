/*
 * Retrofit interface with one suspend GET to "migrate-application" that sends the stream query and
 * decodes a list of MigrationRecord.
 */
package com.renreria.mate.numbuscloud.apis

import com.renreria.mate.numbuscloud.models.MigrationRecord
import retrofit2.http.GET
import retrofit2.http.Query

interface NimbusServerMigrationApi {

    companion object {
        const val NIMBUS_CLOUD_SERVER_MIGRATION_URL_STAGE = "migration/migrate/"
    }

    @GET("migrate-application")
    suspend fun requestServerMigration(@Query("stream") stream: String): List<MigrationRecord>
}
