/*
 * Builds a migration API client at the cloud URL that uses the Nimbus access-token provider. It
 * then blocks the worker thread until the migration request for the app's stream returns. On
 * success it marks the account as directly migrated, stores progress 100 and publishes it as work
 * progress. The migration is a single request, so progress is only ever reported as 100. Any
 * exception becomes a failure whose output data carries the cloud error code.
 */
package com.renreria.mate.nimbusmigration

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.renreria.mate.cloud.sync.cloudErrorData
import com.renreria.mate.numbuscloud.CustomNimbusHTTPClient
import com.renreria.mate.numbuscloud.apis.NimbusServerMigrationApi
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.nimbus.authentication.NimbusAuthenticator
import kotlinx.coroutines.runBlocking

/**
 * Asks the Nimbus migration service to move the account's documents of the app's stream to its
 * Nimbus cloud, and reports the progress under "progress"; a failure carries its cloud error code.
 */
class NimbusCloudMigrationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val accountPreferences = Preferences.getInkspaceAccountPreferences(applicationContext)
        val api = CustomNimbusHTTPClient.create(baseUrl = MateConfiguration.renreriaCloudUrl + "/",
                path = NimbusServerMigrationApi.NIMBUS_CLOUD_SERVER_MIGRATION_URL_STAGE,
                accessTokenProvider = NimbusAuthenticator.nimbusAccessTokenProvider,
                endpoint = NimbusServerMigrationApi::class.java)
        return try {
            // Blocking here is acceptable because Worker.doWork runs on a background thread, not
            // the main thread.
            runBlocking { api.requestServerMigration(MateConfiguration.getAppStream()) }
            // The account preferences are written only after the request returns without throwing.
            accountPreferences.setDirectNimbusServerMigration(true)
            accountPreferences.setNimbusMigrationProgress(100)
            setProgressAsync(Data.Builder().putInt("progress", 100).build())
            Result.success()
        } catch (e: Exception) {
            Result.failure(cloudErrorData(CloudError.from(e).code))
        }
    }
}
