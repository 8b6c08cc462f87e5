package com.renreria.mate.cloud.sync

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud
import com.renreria.mate.NimbusWebSocketService
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.updateUserId
import com.renreria.mate.controller.EventBusProvider
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.event.cloud.SyncStatusEvent
import com.renreria.mate.event.cloud.SyncStatusEvent.CloudServiceStatus
import com.renreria.mate.numbuscloud.CloudSynchronizationService.SyncResult
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.view.library.ImageGenerator
import com.renreria.mate.view.utils.SingletonHolder
import com.renreria.nimbus.authentication.NimbusAuthenticator

/**
 * Runs the note sync ([CloudSyncWorker]) as unique WorkManager work: at the app's start and after
 * sign-in when someone is signed in, when the sync switch turns on, and after local changes.
 */
class CloudSyncSchedulerImpl private constructor(private val context: Context) : CloudSyncScheduler {

    companion object : SingletonHolder<CloudSyncSchedulerImpl, Context>({ CloudSyncSchedulerImpl(it.applicationContext) }) {
        const val WORK_NAME = "cloudSync"
    }

    override val syncStatus = MutableLiveData(CloudSyncStatus.NOT_SYNCED)

    override val sessionExpired = MutableLiveData(LiveDataEvent(false))

    private val workManager by lazy { WorkManager.getInstance(context) }

    init {
        requestSync()
    }

    override fun onLogin(userId: String) {
        sessionExpired.value = LiveDataEvent(false)
        switchUser()
        DatabaseManager.getInstance(context).reloadLibrary()
        NimbusWebSocketService.getInstance(context).connectNimbusWebSocket()
        requestSync()
    }

    override fun onLogout() {
        workManager.cancelUniqueWork(WORK_NAME)
        switchUser()
        post(SyncStatusEvent(CloudServiceStatus.NOT_CONNECTED, true))
    }

    /** The cloud store is set up again, so it picks up the changed sync switch. */
    fun onSyncEnabledChanged() {
        switchUser()
        requestSync()
    }

    /**
     * Syncs soon, when someone is signed in and sync is on: after the sync that runs now, if one
     * does, unless one is already waiting.
     */
    fun requestSync() {
        if (!NimbusAuthenticator.hasLoggedUser) return
        if (!Preferences.getInkspaceAccountPreferences(context).cloudSyncEnabled) return post(SyncStatusEvent(CloudServiceStatus.SYNC_DISABLED))
        if (workManager.getWorkInfosForUniqueWork(WORK_NAME).get().any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED }) return
        workManager.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequest.Builder(CloudSyncWorker::class.java).build())
    }

    /**
     * A sync ended: the library is read again, then the sync counts as SYNCED; after the first
     * download its event tells of the previews once the notes' missing thumbnails are drawn. A
     * refused session is reported as expired.
     */
    fun onSyncFinished(result: CloudResult<SyncResult>) {
        if (result.isSuccess) {
            val preferences = Preferences.getInkspaceAccountPreferences(context)
            val initDownload = preferences.isInitDownload
            preferences.setInitDownload(false)
            DatabaseManager.getInstance(context).reloadLibrary {
                syncStatus.value = CloudSyncStatus.SYNCED
                if (!initDownload) post(SyncStatusEvent(CloudServiceStatus.SYNCED, result.data?.hasContentChanges == true))
                else ImageGenerator.startImageGeneration(context, object : ImageGenerator.OnPreviewGeneratedListener {
                    override fun onPreviewGenerated(list: List<Note>) {}
                    override fun onPreviewGenerationFinished() = post(SyncStatusEvent(CloudServiceStatus.SYNCED, true, true))
                })
            }
        } else {
            if (result.error?.code == CloudError.SESSION_EXPIRED) sessionExpired.postValue(LiveDataEvent(true))
            syncStatus.postValue(CloudSyncStatus.FAILED)
            post(SyncStatusEvent(CloudServiceStatus.SYNC_DISABLED))
        }
    }

    /** Tells the screens (library toolbar, settings, editor) how the sync stands, as a sticky event. */
    fun post(event: SyncStatusEvent) {
        EventBusProvider.getAppEventBus().postSticky(event)
    }

    /** The cloud store follows the account that is signed in now, as at the app's start. */
    private fun switchUser() {
        RenreriaCloud.getCloudManager(context, MateConfiguration.getCloudConfig()).updateUserId(context, NimbusAuthenticator)
    }
}
