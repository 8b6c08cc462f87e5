/*
 * Checks Bluetooth and the location permission when created, resumed or given an activity result,
 * showing a button for each one that is missing. Once both hold it marks SmartpadConnectivityState
 * as satisfied, opens the target screen and finishes; otherwise it asks the system for the first
 * missing one, but only when the check is told to ask.
 */
package com.renreria.mate.connectivity

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import com.renreria.mate.BaseActivity
import com.renreria.mate.LiveModeActivity
import com.renreria.mate.R
import com.renreria.mate.permissions.PermissionGrantedListener
import com.renreria.mate.permissions.Permissions
import com.renreria.mate.util.Activities
import com.renreria.mate.util.ActivityHelper
import com.renreria.mate.util.Utils

/**
 * Asks for what the smartpad needs and is missing (Bluetooth on, the location permission) through
 * the system dialogs; once both hold it opens the screen named by "extraNavigateTo" ("Settings":
 * the device page, "LiveMode": live mode over the note at "currentNotePosition") and closes.
 */
class ConnectivityPreconditionsActivity : BaseActivity() {

    private lateinit var bluetoothButton: View
    private lateinit var locationButton: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setOrientation()
        setContentView(R.layout.activity_connectivity_preconditions)
        bluetoothButton = findViewById(R.id.preconditions_bluetooth_button)
        locationButton = findViewById(R.id.preconditions_location_button)
        bluetoothButton.setOnClickListener { sendEnableBluetoothRequestIfNeeded() }
        locationButton.setOnClickListener { requestLocation() }
        // Asks on its own only on the first creation, not when the screen is recreated from saved
        // state.
        checkPreconditions(savedInstanceState == null)
    }

    override fun onResume() {
        super.onResume()
        // Coming back from a system dialog re-checks without asking again, so a refused request is
        // not repeated in a loop.
        checkPreconditions(false)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Asks for the next missing item only when the last request was accepted: Bluetooth turned
        // on with location still missing leads straight to the location request.
        checkPreconditions(resultCode == RESULT_OK)
    }

    private fun requestLocation() {
        Permissions.location(this, PermissionGrantedListener { checkPreconditions(true) }).startAction(this)
    }

    /** Shows what is still missing and, with [ask], asks for the first of it. */
    private fun checkPreconditions(ask: Boolean) {
        // Once finishing, later callbacks neither touch the views nor open the target a second
        // time.
        if (isFinishing) return
        val bluetooth = Utils.isBluetoothEnabled(this)
        val location = Permissions.isLocationPermissionGranted(this)
        bluetoothButton.visibility = if (bluetooth) View.GONE else View.VISIBLE
        locationButton.visibility = if (location) View.GONE else View.VISIBLE
        when {
            bluetooth && location -> {
                SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value = true
                openTarget()
                finish()
            }
            !ask -> {}
            !bluetooth -> sendEnableBluetoothRequestIfNeeded()
            else -> requestLocation()
        }
    }

    /**
     * A missing or unknown extra opens nothing, and the activity still finishes.
     */
    private fun openTarget() {
        when (intent.getStringExtra("extraNavigateTo")) {
            "Settings" -> startActivity(ActivityHelper.intentTo(Activities.Settings).putExtra("settings_section", "settings_discovery"))
            "LiveMode" -> startActivity(Intent(this, LiveModeActivity::class.java))
        }
    }
}
