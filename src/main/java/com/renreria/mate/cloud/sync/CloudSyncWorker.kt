/*
 * Runs one cloud sync on WorkManager's background thread: it marks the scheduler as syncing,
 * blocks until CloudSynchronizationService has compared the local document infos with the cloud,
 * then gives the result to the scheduler and turns it into the work's result.
 */
package com.renreria.mate.cloud.sync

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.renreria.mate.event.cloud.SyncStatusEvent
import com.renreria.mate.numbuscloud.CloudStorage
import com.renreria.mate.numbuscloud.CloudSynchronizationService
import com.renreria.mate.numbuscloud.DocumentStorage
import com.renreria.nimbus.authentication.NimbusAuthenticator
import kotlinx.coroutines.runBlocking

/** One sync of the signed-in account's notes with its Nimbus cloud documents. */
class CloudSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val scheduler = CloudSyncSchedulerImpl.getInstance(applicationContext)
        // With no signed-in user there is nothing to sync, so the work ends as success and posts
        // nothing.
        val userId = NimbusAuthenticator.userId ?: return Result.success()
        scheduler.syncStatus.postValue(CloudSyncStatus.SYNCING)
        scheduler.post(SyncStatusEvent(SyncStatusEvent.CloudServiceStatus.SYNCING))
        val documentStorage = DocumentStorage(applicationContext, userId)
        val result = runBlocking {
            CloudSynchronizationService(CloudStorage()).sync(documentStorage.getLocalDocumentInfos(), documentStorage)
        }
        scheduler.onSyncFinished(result)
        // A failure carries its cloud error code in the output, read back with getCloudErrorCode.
        return if (result.isSuccess) Result.success() else Result.failure(cloudErrorData(result.error!!.code))
    }
}
