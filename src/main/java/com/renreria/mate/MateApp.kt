/*
 * Sets up the app process when it starts. It clears the export cache in the background,
 * initializes Nimbus authentication and the cloud manager, seeds templates for one build variant,
 * loads tool settings, enables the smartpad service, and binds a connectivity receiver and the
 * update manager. For the process's whole life it watches the cloud sync status, and on each
 * SYNCED status it refills the ink-to-text cache if any stored note has no recognized text. For
 * builds where the variant check returns false, it also opens the Nimbus web socket.
 */
package com.renreria.mate

import android.app.Application
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud
import com.renreria.mate.cloud.authenticate.CloudCommunicator
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.cloud.sync.CloudSyncStatus
import com.renreria.mate.cloud.updateUserId
import com.renreria.mate.connectivity.ConnectivityStateChangeReceiver
import com.renreria.mate.connectivity.SmartpadServiceState
import com.renreria.mate.criticalupdate.UpdateManager
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.templates.TemplateProvider
import com.renreria.mate.tools.ToolsConfig
import com.renreria.mate.util.ExportUtils
import com.renreria.mate.util.Utils
import com.renreria.nimbus.authentication.NimbusAuthenticator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MateApp : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()

        cleanup()
        // Registered in onCreate so that the callbacks are in place before any activity of the
        // process is created.
        registerActivityLifecycleCallbacks(AppTransitionStatus())

        initializeCloudManager()

        initializeTemplates()


        val cloudSyncScheduler = CloudSyncSchedulerImpl.getInstance(this)

        ToolsConfig.initValues(this)
        SmartpadServiceState.setServiceEnabled(true)

        // ProcessLifecycleOwner ties the receiver to the foreground and background state of the
        // whole app, not of one activity.
        ConnectivityStateChangeReceiver(this).apply { bindToLifecycle(ProcessLifecycleOwner.get()) }

        UpdateManager.init(this, MateConfiguration.renreriaCloudUrl, "4.5.1.4")

        // This observer is tied to ProcessLifecycleOwner and is never removed here, so it keeps
        // receiving statuses for as long as the app is started.
        cloudSyncScheduler.syncStatus.observe(ProcessLifecycleOwner.get(), Observer { onStatus->
            inkToTextCacheUpdate(onStatus)
        })
        if(!Utils.isMontblancVariant()){
            NimbusWebSocketService.getInstance(applicationContext).connectNimbusWebSocket()
        }
    }

    /** WorkManager (the cloud sync's scheduler) starts on its first use, with its defaults. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    /**
     * Only a SYNCED status with a non-null, non-empty notes list goes on. Example: with three
     * notes where one has a null recognizedText, the list holds a null and the whole notes list is
     * sent once to inkToTextCache. If all three have text, nothing is sent.
     */
    private fun inkToTextCacheUpdate(onStatus: CloudSyncStatus) {

        val databaseManager = DatabaseManager.getInstance(this)

        if(onStatus == CloudSyncStatus.SYNCED && databaseManager.notesCollection!=null && databaseManager.notesCollection.notes!=null && databaseManager.notesCollection.notes.isNotEmpty()){
            // refresh the cache when any note has no recognized text yet
            val recoTextList: ArrayList<String?> = ArrayList<String?>()
            for (noteData in databaseManager.notesCollection.notes) {
                // Entries whose note object is null add nothing, so they alone never trigger a
                // refresh.
                if (noteData.note != null) {
                    recoTextList.add(noteData.note.recognizedText)
                }
            }
            if(recoTextList.contains(null)){
                CloudCommunicator(this).inkToTextCache(databaseManager.notesCollection.notes)
            }
        }



    }

    private fun initializeCloudManager() {
        // Initialized first because the cloud manager's updateUserId call below receives
        // NimbusAuthenticator as an argument.
        NimbusAuthenticator.init(this)
        RenreriaCloud.getCloudManager(this, MateConfiguration.getCloudConfig())
            .updateUserId(this, NimbusAuthenticator)
    }

    private fun initializeTemplates() {
        val appPreferences = Preferences.getAppPreferences(this)
        // Other variants skip template seeding entirely.
        if(Utils.isMontblancVariant()) {
            // If no default template is set yet, use the blank one and initialise the template database
            if (appPreferences.defaultTemplate == null) {
                // set the default template
                appPreferences.setDefaultTemplate("__blank__")
                // The template database is built only when no default template exists yet. Later
                // launches find the default already set and skip this.
                TemplateProvider.getInstance(this)
                    .initializeDatabase(this)
            }
        }
    }
    private fun cleanup(){
        // clear the cache directory in the background
        GlobalScope.launch { ExportUtils.clearCacheDir(this@MateApp) }
    }
}
