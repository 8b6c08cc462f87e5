/*
 * Hosts the library screen. onViewCreated wires a LibraryController and an ItemManipulator to the
 * LibraryView's note grid, registers the controller on the app event bus and subscribes to
 * LibraryBus events; onDestroyView undoes both. Above the grid is a horizontal row of groups.
 * Opening a group hands the grid's adapter to the DatabaseManager and swaps the row for the
 * group's title until back closes it. The host activity is cast to both LibraryControllerListener
 * and PermissionHandler, and it passes back presses, dismissed dialogs and toolbar setup to the
 * public methods here.
 */
package com.renreria.mate.fragment.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renreria.cloud.models.Group
import com.renreria.mate.R
import com.renreria.mate.adapter.GroupsAdapter
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter
import com.renreria.mate.controller.EventBusProvider
import com.renreria.mate.controller.ItemManipulator
import com.renreria.mate.controller.LibraryController
import com.renreria.mate.controller.library.itemManupulator.BaseItemManipulator
import com.renreria.mate.enums.DialogType
import com.renreria.mate.event.rxbus.LibraryBus
import com.renreria.mate.event.rxbus.OpenGroupEvent
import com.renreria.mate.event.rxbus.ShowAddGroupDialogEvent
import com.renreria.mate.event.rxbus.TagSelectedEvent
import com.renreria.mate.listener.LibraryControllerListener
import com.renreria.mate.permissions.PermissionHandler
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.view.LibraryView
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID

/**
 * The library: LibraryController runs the grid of notes, its toolbars, menus, selection and tag
 * filter on the note store; above the grid, the groups. What leaves the library goes to the host
 * activity, which is a LibraryControllerListener.
 */
class LibraryContainerFragment : Fragment() {

    private lateinit var libraryController: LibraryController
    private lateinit var itemManipulator: ItemManipulator
    /**
     * Holds the LibraryBus subscriptions made in onViewCreated. They are cleared in onDestroyView,
     * so a recreated view subscribes afresh without receiving each event twice.
     */
    private val disposables = CompositeDisposable()
    /**
     * False until the first onResume, so the controller can tell the first resume from later
     * returns to the screen.
     */
    private var resumed = false
    private lateinit var libraryView: LibraryView
    private lateinit var groupsAdapter: GroupsAdapter
    private lateinit var groupsView: RecyclerView
    private lateinit var groupTitle: TextView
    private val databaseManager by lazy { DatabaseManager.getInstance(requireContext()) }

    /**
     * Read on each use and not stored, so it reflects the current activity. The cast throws if the
     * fragment is detached or the activity does not implement the interface.
     */
    private val listener get() = activity as LibraryControllerListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_library_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        libraryView = view as LibraryView
        itemManipulator = ItemManipulator(requireContext(), listener)
        libraryController = LibraryController(requireActivity(), libraryView, listener, activity as PermissionHandler)
        libraryController.initListeners(itemManipulator)
        itemManipulator.setRecyclerView(libraryView.libraryRecyclerView)
        // The cast expects the LibraryView to have already given its recycler view a
        // LibraryRecyclerViewAdapter; otherwise it throws.
        itemManipulator.setAdapter(libraryView.libraryRecyclerView.adapter as LibraryRecyclerViewAdapter)
        // A recreated fragment gets back the controller state written by onSaveInstanceState; the
        // migration check below runs only on a fresh start.
        savedInstanceState?.let { libraryController.restoreState(it) }
        // A migration of the older store that has not finished goes on.
        if (savedInstanceState == null) libraryController.migrateDataIfNeeded()
        // Registered here and unregistered in onDestroyView, so the controller gets app events
        // only while the view exists.
        EventBusProvider.getAppEventBus().register(libraryController)

        // LibraryBus delivers on the main thread, so these handlers can touch views directly.
        disposables.add(LibraryBus.listen(TagSelectedEvent::class.java).subscribe {
            libraryController.onManagerTagClicked(it.tag)
        })
        initGroups(view)
        disposables.add(LibraryBus.listen(ShowAddGroupDialogEvent::class.java).subscribe { showAddGroupDialog() })
        disposables.add(LibraryBus.listen(OpenGroupEvent::class.java).subscribe { openGroup(it.groupId) })
    }

    /** The groups row: a tile a group, opening it, and the add tile, making one. */
    private fun initGroups(view: View) {
        groupsAdapter = GroupsAdapter(requireContext())
        groupsAdapter.previewViewSize = resources.getDimensionPixelSize(R.dimen.library_group_size)
        // The groups row has no selection of its own. It reports no selected positions and follows
        // the grid's context-menu mode, in which tapping a group or the add tile does nothing.
        groupsAdapter.itemManipulator = object : BaseItemManipulator() {
            override fun getItemCount() = groupsAdapter.itemCount

            override fun getSelectedPositions(): List<Int> = emptyList()

            override fun isSelectionMode() = libraryController.isContextMenu

            override fun onAddItemClick() {
                if (!isSelectionMode) listener.addNewGroup()
            }

            override fun onItemClick(holder: RecyclerView.ViewHolder, position: Int) {
                if (!isSelectionMode) listener.openGroupPreview(groupsAdapter.getItem(position).id)
            }
        }
        groupsView = view.findViewById(R.id.groups)
        groupsView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        groupsView.adapter = groupsAdapter
        groupsView.visibility = View.VISIBLE
        groupTitle = view.findViewById(R.id.library_group_title)
    }

    private fun showAddGroupDialog() {
        val field = EditText(requireContext()).apply {
            id = R.id.group_name_field
            setSingleLine()
            setHint(R.string.library_group_name_hint)
        }
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.library_add_group)
                .setView(field)
                .setPositiveButton(R.string.library_group_create) { _, _ ->
                    val name = field.text.toString().trim()
                    // The input is trimmed, so a blank name is ignored: the dialog closes and
                    // nothing is saved.
                    if (name.isNotEmpty()) {
                        // A random UUID becomes the new group's id.
                        val group = Group(UUID.randomUUID().toString(), name, emptyList())
                        databaseManager.groupsManager.saveGroup(group)
                        groupsAdapter.refreshGroups()
                        // The group is saved before the listener opens note picking for it; the
                        // last argument is true when the store has no notes.
                        listener.openAddNotesToGroup(group.id, true, !databaseManager.hasNotes())
                    }
                }
                .setNegativeButton(R.string.custom_dialog_button_cancel, null)
                .show()
    }

    /** The grid shows the group's notes until back closes it. */
    private fun openGroup(groupId: String) {
        // An id with no stored group is ignored, and the grid and the row stay as they are.
        val group = databaseManager.groupsManager.findGroupById(groupId) ?: return
        // onBackPressed treats a non-null groupCollection on the DatabaseManager as an open group
        // and then calls closeGroup.
        databaseManager.openGroup(groupId, libraryView.libraryRecyclerView.adapter)
        groupTitle.text = group.name
        groupTitle.visibility = View.VISIBLE
        groupsView.visibility = View.GONE
    }

    private fun closeGroup() {
        databaseManager.closeGroup()
        groupTitle.visibility = View.GONE
        groupsView.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // The argument is true only for the first onResume of this fragment instance.
        libraryController.onResume(!resumed)
        resumed = true
        // Groups are reloaded on every resume, not only when the view is created.
        groupsAdapter.refreshGroups()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        libraryController.saveState(outState)
    }

    override fun onDestroyView() {
        // clear, not dispose: the set outlives the view, and onViewCreated adds to it again, which
        // a disposed set would refuse.
        disposables.clear()
        EventBusProvider.getAppEventBus().unregister(libraryController)
        super.onDestroyView()
    }

    /** What's New leads to the older store's migration request, and that request to the migration. */
    fun onLibraryDialogDismissed(type: DialogType?) = when (type) {
        DialogType.WHATS_NEW -> libraryController.onReturnedFromWhatsNew()
        DialogType.DATA_MIGRATION_REQUESTED -> libraryController.onReturnedFromMigrationRequested()
        else -> Unit
    }

    /** The controller fills the toolbar layout the host has just put in. */
    fun initToolbarMenu() = libraryController.initToolbarMenu()

    /**
     * Back first leaves the selection, then the open group; only then does the activity handle it.
     */
    fun onBackPressed(): Boolean {
        if (libraryController.isContextMenu) {
            libraryController.onCloseClicked()
            return true
        }
        if (databaseManager.groupCollection != null) {
            closeGroup()
            return true
        }
        return false
    }

    companion object {
        @JvmStatic
        fun newInstance() = LibraryContainerFragment()
    }
}
