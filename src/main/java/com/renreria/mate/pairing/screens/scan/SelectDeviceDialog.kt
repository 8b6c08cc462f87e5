/*
 * Shows the pairing devices found so far as a list dialog and hands the tapped one to
 * PairDeviceCommonViewModel.onDeviceSelected.
 */
package com.renreria.mate.pairing.screens.scan

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.renreria.mate.pairing.PairDeviceCommonViewModel
import com.renreria.mate.pairing.R

/** The devices the scan found; picking one moves the pairing on. */
class SelectDeviceDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Scoped to the activity, so the dialog sees the same scan and device list as the pairing
        // screens.
        val viewModel = ViewModelProvider(requireActivity()).get(PairDeviceCommonViewModel::class.java)
        // Read once when the dialog is built, so devices found later do not join this list, and
        // each tapped index points into this same list.
        val devices = viewModel.devicesFound.value.orEmpty()
        val names = devices.map { it.name ?: getString(R.string.select_spark_dialog_unknown_device) }.toTypedArray()
        return AlertDialog.Builder(requireContext())
                .setItems(names) { _, which -> viewModel.onDeviceSelected(devices[which]) }
                .create()
    }
}
