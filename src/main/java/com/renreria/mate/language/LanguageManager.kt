/*
 * Enqueues a one-time WorkManager job that carries the language under KEY_LANGUAGE, and returns
 * the job's live status so the caller can watch it. The worker reads the language back and stores
 * it as the account's cloud HWR language. It also clears the flag that marks the export language
 * as downloading. When no language comes back from the input data, the job fails and leaves the
 * preferences untouched.
 */
package com.renreria.mate.language

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.renreria.mate.preferences.Preferences

/**
 * Export-language changes that need the language's resources first (Montblanc). The work makes the
 * language the account's export language once it runs, and ends the "downloading" state.
 */
object LanguageManager {

    private const val KEY_LANGUAGE = "language"

    fun downloadLanguageResources(language: String?): LiveData<WorkInfo> {
        val request = OneTimeWorkRequestBuilder<LanguageResourcesWorker>()
            .setInputData(Data.Builder().putString(KEY_LANGUAGE, language).build())
            .build()
        @Suppress("DEPRECATION")
        val workManager = WorkManager.getInstance()
        workManager.enqueue(request)
        return workManager.getWorkInfoByIdLiveData(request.id)
    }

    class LanguageResourcesWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork(): Result {
            // Returning early here means a failed job leaves the downloading flag as it was.
            val language = inputData.getString(KEY_LANGUAGE) ?: return Result.failure()
            val accountPreferences = Preferences.getInkspaceAccountPreferences(applicationContext)
            accountPreferences.cloudHWRLanguage = language
            accountPreferences.isDownloadingExportLanguage = false
            return Result.success()
        }
    }
}
