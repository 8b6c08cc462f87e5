/*
 * Runs the device-scanning step of pairing: it starts a scan on resume, reacts to pairing events
 * by showing a device-picker dialog or moving to the tap-to-confirm screen, and shows alerts when
 * scanning or connecting times out. Scan state, found devices, the selected device type and the
 * alert flags live in an activity-scoped PairDeviceCommonViewModel. The fragment writes the alert
 * flags back to false when their dialogs close. onResume depends on that view model having been
 * assigned in onActivityCreated. If smartpad preconditions stop holding, the screen pops back to
 * the preconditions destination.
 */
package com.renreria.mate.pairing.screens.scan

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.renreria.mate.connectivity.SmartpadConnectivityState
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.pairing.PairDeviceCommonViewModel
import com.renreria.mate.pairing.PairDeviceCommonViewModel.PairUiEvents
import com.renreria.mate.pairing.R
import com.renreria.mate.pairing.screens.base.PairingBaseFragment
import com.renreria.mate.pairing.screens.base.PairingBaseViewModel
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.view.DeviceConnectionView

import java.util.concurrent.TimeUnit

/**
 * One tag is used to show, find and dismiss the picker, so all three act on the same dialog
 * instance.
 */
private const val DEVICE_DIALOG_TAG = "DEVICE_DIALOG_TAG"

class ScanForDevicesFragment : PairingBaseFragment<PairingBaseViewModel>() {

    /**
     * Taken from the activity's ViewModelProvider, so every fragment of that activity sees the
     * same instance and its state.
     */
    private lateinit var pairDeviceCommonViewModel: PairDeviceCommonViewModel
    /**
     * Lazy, so requireContext is only called on first use while attached; nullable, so every
     * analytics call goes through a safe call.
     */
    private val firebaseAnalyticsUtils: FirebaseAnalyticsUtils? by lazy {
        FirebaseAnalyticsUtils.getInstance(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_scan_for_devices, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The secondary button of the connection view acts as the start-over action and also logs
        // it.
        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).secondaryButton.setOnClickListener {
            viewModel?.onStartOverButtonClicked()
            firebaseAnalyticsUtils?.makeStartOverAnalyticsEvent("Device Discovering")
        }
        // A false value pops back to the preconditions destination, which stays on the stack
        // because inclusive is false.
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.observe(viewLifecycleOwner, Observer {
            if (!it) {
                findNavController().popBackStack(R.id.connectivity_preconditions_dest, false)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // -1 marks that no scan was started during this resume, so the observer below logs no
        // search time.
        var startScanTime: Long = -1
        // No scan starts while the picker dialog is still attached or a timeout alert is pending;
        // a null alert value also fails the `== false` test.
        if (!isDeviceDialogShown() && pairDeviceCommonViewModel.showScanningTimeoutAlert.value == false) {
            pairDeviceCommonViewModel.startScan()
            startScanTime = System.currentTimeMillis()
        }

        // Clears earlier observers from this view owner so repeated resumes do not stack
        // observers, each holding an older startScanTime.
        pairDeviceCommonViewModel.devicesFound.removeObservers(viewLifecycleOwner)
        pairDeviceCommonViewModel.devicesFound.observe(viewLifecycleOwner, Observer {
            // Example: a scan starting at 10,000 ms with a result at 14,500 ms gives 4,500 ms,
            // which toSeconds truncates to 4.
            if (startScanTime > 0) {
                firebaseAnalyticsUtils?.makeDeviceSearchTimeAnalyticsEvent(pairDeviceCommonViewModel.selectedDeviceType.name,
                        TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startScanTime).toInt())
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment-scoped view model is stored in the base class's viewModel, which the
        // start-over button uses.
        viewModel = ViewModelProvider(this).get(PairingBaseViewModel::class.java)
        activity?.let {
            pairDeviceCommonViewModel = ViewModelProvider(it).get(PairDeviceCommonViewModel::class.java)
            setDeviceSpecificIcon(pairDeviceCommonViewModel.selectedDeviceType)
            pairDeviceCommonViewModel.pairingEvents.observe(viewLifecycleOwner, uiEventsObserver)
            pairDeviceCommonViewModel.progressMessageResId.observe(viewLifecycleOwner, progressMessageObserver)

            pairDeviceCommonViewModel.showScanningTimeoutAlert.observe(viewLifecycleOwner, Observer {
                if (it) shownScanningTimeoutDialog()
            })
            // The picker is dismissed first so the connection alert is not left under it.
            pairDeviceCommonViewModel.showConnectionTimeoutAlert.observe(viewLifecycleOwner, Observer {
                if (it) {
                    hideDeviceDialog()
                    shownConnectionTimeoutDialog()
                }
            })

            // Only Intuos Pro shows the extra connection tip.
            if (RenreriaDeviceType.INTUOS_PRO == pairDeviceCommonViewModel.selectedDeviceType) {
                val string = getString(R.string.connect_device_tip_description)
                requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView)
                        .setAdditionalDescVisibility(string)
            }
        }
    }

    private val uiEventsObserver = Observer<LiveDataEvent<PairUiEvents>> {
        // A null from contentIfNotHandled skips the event; events not listed in the branches below
        // are ignored.
        it.contentIfNotHandled?.let { event ->
            when (event) {
                PairUiEvents.SHOW_DEVICE_LIST_DIALOG -> {
                    shownDeviceDialog()
                }
                PairUiEvents.TAP_TO_CONFIRM -> {
                    findNavController().navigate(R.id.to_tap_to_confirm_action)
                    // The found-device count falls back to 0 when devicesFound has no value yet.
                    firebaseAnalyticsUtils?.makeDeviceDiscoveringAnalyticsEvent(
                            pairDeviceCommonViewModel.selectedDeviceType.name,
                            pairDeviceCommonViewModel.devicesFound.value?.size ?: 0)
                }
                else -> {
                }
            }

        }

    }
    private val progressMessageObserver = Observer<Int> {
        // The observed Int is a string resource id, resolved with getText.
        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).progressBarTextView.text = getText(it)
    }

    private fun shownDeviceDialog() {
        val dialogFrag = SelectDeviceDialog()
        dialogFrag.show(this.childFragmentManager, DEVICE_DIALOG_TAG)
    }

    private fun isDeviceDialogShown() = this.childFragmentManager.findFragmentByTag(DEVICE_DIALOG_TAG) != null

    private fun hideDeviceDialog() {
        (this.childFragmentManager.findFragmentByTag(DEVICE_DIALOG_TAG) as? DialogFragment)?.dismiss()
    }

    /**
     * Not cancelable, so only the start-over button closes it. On dismiss, resetting the flag
     * stops the observer from showing it again, lets the next onResume start a scan, and logs a
     * discovery with 0 devices.
     */
    private fun shownScanningTimeoutDialog() {
        val sprigtDialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.on_boarding_no_device_found_dialog_title)
                .setMessage(R.string.on_boarding_no_device_found_dialog_description)
                .setPositiveButton(R.string.on_boarding_button_start_over) { _: DialogInterface, _: Int ->
                    startOver()
                }
                .setCancelable(false)
                .setOnDismissListener {
                    pairDeviceCommonViewModel.showScanningTimeoutAlert.value = false
                    firebaseAnalyticsUtils?.makeDeviceDiscoveringAnalyticsEvent(pairDeviceCommonViewModel.selectedDeviceType.name, 0)
                }.show()
        sprigtDialog.applyTitleFontStyle()
    }

    private fun shownConnectionTimeoutDialog() {
        val sprigtDialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.connection_lost)
                .setMessage(R.string.on_boarding_retry_pairing_dialog_description)
                .setPositiveButton(R.string.on_boarding_button_start_over) { _: DialogInterface, _: Int ->
                    startOver()
                }.setOnDismissListener {
                    // Resetting the flag stops the observer from showing this alert again.
                    pairDeviceCommonViewModel.showConnectionTimeoutAlert.value = false
                }
                .setCancelable(false)
                .show()
        sprigtDialog.applyTitleFontStyle()
    }

    private fun setDeviceSpecificIcon(device: RenreriaDeviceType) {
        // The when is an expression with no else branch, so every device type needs its own case;
        // Slate and Folio share one icon.
        val drawableId = when (device) {
            RenreriaDeviceType.BAMBOO_SPARK -> R.drawable.ic_press_spark
            RenreriaDeviceType.BAMBOO_SLATE -> R.drawable.ic_press_columbia
            RenreriaDeviceType.BAMBOO_FOLIO -> R.drawable.ic_press_columbia
            RenreriaDeviceType.INTUOS_PRO -> R.drawable.ic_press_viper
            RenreriaDeviceType.MB_AUGMENTED_PAPER -> R.drawable.ic_pair_montblanc
            RenreriaDeviceType.MB_AUGMENTED_PAPER_PLUS -> R.drawable.ic_pair_aug_plus
        }
        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).setDeviceConnectionViewImageResource(drawableId)
    }

}
