package com.renreria.mate.pairing.screens.base

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

/** A pairing screen: starting over goes back to the first screen of the pairing graph. */
open class PairingBaseFragment<VM : PairingBaseViewModel> : Fragment() {

    var viewModel: VM? = null
        set(value) {
            field = value
            value?.startOverEvents?.observe(this) { event -> event.contentIfNotHandled?.let { startOver() } }
        }

    fun startOver() {
        val navController = findNavController()
        navController.popBackStack(navController.graph.startDestinationId, false)
    }
}
