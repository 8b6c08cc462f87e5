/*
 * Registers itself for Bluetooth state and location provider broadcasts when its lifecycle owner
 * starts and unregisters when it stops; each start and each broadcast recomputes whether Bluetooth
 * is on and fine location is granted and writes that into SmartpadConnectivityState.
 */
package com.renreria.mate.connectivity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Follows the Bluetooth and location switches while its owner is started and publishes whether
 * the smartpad preconditions hold in SmartpadConnectivityState.
 */
class ConnectivityStateChangeReceiver(private val context: Context) : BroadcastReceiver(), DefaultLifecycleObserver {

    /**
     * Nothing is registered until the owner reaches started; an owner that is already started
     * calls onStart at once.
     */
    fun bindToLifecycle(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        context.registerReceiver(this, filter)
        // The switches may have changed while stopped, so the state is read once here without
        // waiting for a broadcast.
        update()
    }

    override fun onStop(owner: LifecycleOwner) {
        context.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        update()
    }

    private fun update() {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        val location = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // A missing Bluetooth service or adapter counts as off.
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value = adapter?.isEnabled == true && location
    }
}
