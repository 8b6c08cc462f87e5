package com.renreria.mate.fragment.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renreria.mate.R
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter
import com.renreria.mate.controller.EventBusProvider
import com.renreria.mate.controller.ItemManipulator
import com.renreria.mate.controller.LibraryController
import com.renreria.mate.event.rxbus.LibraryBus
import com.renreria.mate.event.rxbus.TagSelectedEvent
import com.renreria.mate.listener.LibraryControllerListener
import com.renreria.mate.permissions.PermissionHandler
import com.renreria.mate.view.LibraryView
import io.reactivex.disposables.CompositeDisposable

/**
 * The library: LibraryController runs the grid of notes, its toolbars, menus, selection and tag
 * filter on the note store; what leaves the library goes to the host activity, which is a
 * LibraryControllerListener.
 */
class LibraryContainerFragment : Fragment() {

    private lateinit var libraryController: LibraryController
    private lateinit var itemManipulator: ItemManipulator
    private val disposables = CompositeDisposable()
    private var resumed = false

    private val listener get() = activity as LibraryControllerListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_library_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val libraryView = view as LibraryView
        itemManipulator = ItemManipulator(requireContext(), listener)
        libraryController = LibraryController(requireActivity(), libraryView, listener, activity as PermissionHandler)
        libraryController.initListeners(itemManipulator)
        itemManipulator.setRecyclerView(libraryView.libraryRecyclerView)
        itemManipulator.setAdapter(libraryView.libraryRecyclerView.adapter as LibraryRecyclerViewAdapter)
        savedInstanceState?.let { libraryController.restoreState(it) }
        EventBusProvider.getAppEventBus().register(libraryController)

        disposables.add(LibraryBus.listen(TagSelectedEvent::class.java).subscribe {
            libraryController.onManagerTagClicked(it.tag)
        })
    }

    override fun onResume() {
        super.onResume()
        libraryController.onResume(!resumed)
        resumed = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        libraryController.saveState(outState)
    }

    override fun onDestroyView() {
        disposables.clear()
        EventBusProvider.getAppEventBus().unregister(libraryController)
        super.onDestroyView()
    }

    /** The controller fills the toolbar layout the host has just put in. */
    fun initToolbarMenu() = libraryController.initToolbarMenu()

    /**
     * Back first leaves the selection; only then does the activity handle it.
     */
    fun onBackPressed(): Boolean {
        if (libraryController.isContextMenu) {
            libraryController.onCloseClicked()
            return true
        }
        return false
    }

    companion object {
        @JvmStatic
        fun newInstance() = LibraryContainerFragment()
    }
}
