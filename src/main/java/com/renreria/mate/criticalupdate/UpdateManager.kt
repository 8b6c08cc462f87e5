package com.renreria.mate.criticalupdate

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.renreria.mate.R
import com.renreria.mate.persistence.PreferenceUtils
import com.renreria.mate.preferences.Preferences
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Critical update: asks the cloud for the lowest app version it still serves and keeps it in the
 * app settings. While the running version is below it, every screen that comes to the front is
 * covered by a dialog that can't be dismissed and that only leads to the store page.
 */
object UpdateManager : Application.ActivityLifecycleCallbacks {

    private const val PATH = "/critical-update"
    private lateinit var context: Context
    private lateinit var appVersion: String
    private var dialog: AlertDialog? = null
    private var resumed: Activity? = null

    fun init(context: Context, cloudUrl: String, appVersion: String) {
        this.context = context.applicationContext
        this.appVersion = appVersion
        (this.context as Application).registerActivityLifecycleCallbacks(this)
        val request = Request.Builder().url("$cloudUrl$PATH?platform=android&version=$appVersion").build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Offline: the minimum version last received stays in force.
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        try {
                            val minVersion = JSONObject(it.body!!.string()).getString("minVersion")
                            Preferences.getAppPreferences(this@UpdateManager.context).setAppMinVersion(minVersion)
                        } catch (e: JSONException) {
                            // Unreadable answer: the minimum version last received stays in force.
                            return
                        }
                        // The screen already in front is covered at once.
                        Handler(Looper.getMainLooper()).post { resumed?.let { onActivityResumed(it) } }
                    }
                }
            }
        })
    }

    /** True while the running version is below the last minimum version the cloud gave. */
    fun isUpdateRequired(): Boolean {
        val minVersion = Preferences.getAppPreferences(context).appMinVersion ?: return false
        return PreferenceUtils.compareVersions(appVersion, minVersion) < 0
    }

    override fun onActivityResumed(activity: Activity) {
        resumed = activity
        if (!isUpdateRequired()) return
        dialog?.dismiss()
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.critical_update_title)
            .setMessage(R.string.critical_update_message)
            .setCancelable(false)
            .setPositiveButton(R.string.critical_update_button) { _, _ ->
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
                } catch (e: ActivityNotFoundException) {
                    // No store app on this device: the app still closes below.
                }
                activity.finishAffinity()
            }
            .show()
    }

    override fun onActivityPaused(activity: Activity) {
        resumed = null
        dialog?.dismiss()
        dialog = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
