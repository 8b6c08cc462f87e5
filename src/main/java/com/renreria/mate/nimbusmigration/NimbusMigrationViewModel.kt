/*
 * Runs a one-time background migration job through WorkManager and turns its status into LiveData
 * values for a UI to observe. onMigrationRequested enqueues unique work under a package-scoped tag
 * and observes that work's info list with observeForever. onMigrationWorkerUpdate maps progress
 * and terminal states into result, progress and visibility values, then detaches the observer once
 * the work has finished. A per-user attempt count is kept in app preferences and raised at most
 * once between retry clicks.
 */
package com.renreria.mate.nimbusmigration

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.cloud.sync.getCloudErrorCode
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.AppPreferences
import com.renreria.mate.persistence.InkSpaceAccountPreferences
import com.renreria.mate.preferences.Preferences
import com.renreria.nimbus.authentication.NimbusAuthenticator
import java.util.concurrent.TimeUnit

internal class NimbusMigrationViewModel(app: Application) : AndroidViewModel(app) {

    internal enum class MigrationResult {
        SUCCESS,
        ERROR,
        CONNECTION_ERROR,
        SESSION_EXPIRED
    }

    private val workInfoLiveDataObserver = Observer<List<WorkInfo>> { workInfos ->
        onMigrationWorkerUpdate(workInfos)
    }

    private val workManager = WorkManager.getInstance()

    /**
     * With ExistingWorkPolicy.KEEP, enqueueing under this tag while earlier unfinished work holds
     * it does not start a second job.
     */
    private val workerTag: String = "migration@${app.packageName}"

    /**
     * Non-null only while an observer is attached, so it also tells onMigrationRequested that the
     * work is already being tracked.
     */
    private var workInfoLiveData: LiveData<List<WorkInfo>>? = null

    private val _migrationResultLiveData = MutableLiveData<MigrationResult>()
    internal val migrationResultLiveData: LiveData<MigrationResult> = _migrationResultLiveData

    private val _progressVisibleLiveData = MutableLiveData<Boolean>()
    internal val progressVisibleLiveData: LiveData<Boolean> = _progressVisibleLiveData

    private val _progressPercentageVisibleLiveData = MutableLiveData<Boolean>()
    internal val progressPercentageVisibleLiveData: LiveData<Boolean> = _progressPercentageVisibleLiveData

    /**
     * Starts at 1 until the worker or the stored preference supplies a value.
     */
    private val _progressLiveData = MutableLiveData<Int>(1)
    internal val progressLiveData: LiveData<Int> = _progressLiveData

    private val _migrationErrorFeedbackLiveData = MutableLiveData<Boolean>()
    internal val migrationErrorFeedbackLiveData: LiveData<Boolean> = _migrationErrorFeedbackLiveData

    private val appPreferences: AppPreferences = Preferences.getAppPreferences(getApplication())

    private val accountPreferences: InkSpaceAccountPreferences = Preferences.getInkspaceAccountPreferences(getApplication())

    /**
     * Limits the stored attempt count to one increment per request cycle; onDialogRetryClicked
     * sets it back to true.
     */
    private var increaseMigrationAttempt = true

    fun onMigrationRequested() {
        // A repeated call while work is tracked only shows the progress indicator again.
        if (workInfoLiveData == null) {
            if (increaseMigrationAttempt) {
                increaseMigrationAttempt()
                increaseMigrationAttempt = false
            }
            // A worker that asks for a retry is rescheduled with a linear delay based on 10
            // seconds, for example 10 s, then 20 s, then 30 s.
            val request = OneTimeWorkRequest.Builder(NimbusCloudMigrationWorker::class.java)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10 * 1000L, TimeUnit.MILLISECONDS)
                .build()
            workManager.beginUniqueWork(workerTag, ExistingWorkPolicy.KEEP, request)
                .enqueue()

            val liveData = workManager.getWorkInfosForUniqueWorkLiveData(workerTag)
            // Nothing removes a forever observer automatically, so it is detached when the work
            // finishes or in onCleared.
            liveData.observeForever(workInfoLiveDataObserver)
            this.workInfoLiveData = liveData
        }
        _progressVisibleLiveData.postValue(true)
    }

    fun onDialogRetryClicked() {
        increaseMigrationAttempt = true
        onMigrationRequested()
    }

    fun onDialogReportClicked() {
        _migrationErrorFeedbackLiveData.postValue(true)
    }

    private fun onMigrationWorkerUpdate(workInfos: List<WorkInfo>) {
        // An empty list returns early; otherwise the last entry is treated as the current job.
        val info = workInfos.lastOrNull() ?: return
        // The percentage is hidden for direct server migrations or from the third recorded attempt
        // onward; a count of -1, meaning no legacy id, never hides it.
        if (accountPreferences.isDirectNimbusServerMigration() || getMigrationAttemptsCount() >= 3) {
            _progressPercentageVisibleLiveData.postValue(false)
        }
        // If the worker has not reported a "progress" key yet, the saved migration progress is
        // shown instead.
        _progressLiveData.value = info.progress.getInt(
            "progress",
            accountPreferences.nimbusMigrationProgress
        )
        when (info.state) {
            WorkInfo.State.SUCCEEDED -> {
                // Completion state is persisted and sync and library reloaded before SUCCESS is
                // published to observers.
                finishMigration()
                _migrationResultLiveData.value = MigrationResult.SUCCESS
            }
            WorkInfo.State.CANCELLED,
            WorkInfo.State.FAILED -> {
                // 1000: network failure, 2401: invalid user session
                _migrationResultLiveData.value = when (info.outputData.getCloudErrorCode()) {
                    1000 -> MigrationResult.CONNECTION_ERROR
                    2401 -> MigrationResult.SESSION_EXPIRED
                    else -> MigrationResult.ERROR
                }
            }
            else -> {
            }
        }
        // Clearing the reference after a terminal state lets the next onMigrationRequested enqueue
        // and observe fresh work.
        if (info.state.isFinished) {
            this.workInfoLiveData?.removeObserver(this.workInfoLiveDataObserver)
            this.workInfoLiveData = null
            _progressVisibleLiveData.postValue(false)
        }
    }

    private fun finishMigration() {
        appPreferences.setNimbusMigrationCompleted(true)
        accountPreferences.setUserNimbusMigrationCompleted(NimbusAuthenticator.userId)
        CloudSyncSchedulerImpl.getInstance(getApplication()).onSyncEnabledChanged()
        DatabaseManager.getInstance(getApplication()).reloadLibrary()
    }

    override fun onCleared() {
        super.onCleared()
        // Removes the forever observer, which the ViewModel's end of life would not remove by
        // itself.
        this.workInfoLiveData?.removeObserver(this.workInfoLiveDataObserver)
        this.workInfoLiveData = null
    }

    private fun increaseMigrationAttempt() {
        setMigrationAttempt(getMigrationAttemptsCount() + 1)
    }

    private fun setMigrationAttempt(attempts: Int) {
        // Without a legacy user id the count is not stored at all.
        NimbusAuthenticator.legacyUserId?.let {
            appPreferences.setNimbusMigrationAttempts(it, attempts)
        }
    }

    /**
     * Returns -1 when no legacy user id exists.
     */
    private fun getMigrationAttemptsCount(): Int {
        return NimbusAuthenticator.legacyUserId?.let {
            appPreferences.getNimbusMigrationAttempts(it)
        } ?: -1
    }

}
