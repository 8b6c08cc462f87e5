package com.renreria.mate.cloud.sync

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.renreria.mate.view.utils.SingletonHolder

class CloudSyncSchedulerImpl private constructor(context: Context) : CloudSyncScheduler {

    companion object : SingletonHolder<CloudSyncSchedulerImpl, Context>({ CloudSyncSchedulerImpl(it.applicationContext) })

    override val syncStatus = MutableLiveData(CloudSyncStatus.NOT_SYNCED)
}
