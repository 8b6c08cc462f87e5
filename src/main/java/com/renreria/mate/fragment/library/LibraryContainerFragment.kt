package com.renreria.mate.fragment.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.R
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.enums.DialogType
import com.renreria.mate.event.rxbus.LibraryBus
import com.renreria.mate.event.rxbus.TagSelectedEvent
import com.renreria.mate.listener.LibraryControllerListener
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.view.library.ImageGenerator
import io.reactivex.disposables.CompositeDisposable

/**
 * The library: the notes of the store in a grid, or the empty library with its create button.
 * Opening a note, creating the first one and the settings go to the host activity, which is a
 * LibraryControllerListener.
 */
class LibraryContainerFragment : Fragment() {

    private lateinit var adapter: LibraryRecyclerViewAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyLayout: View
    private val disposables = CompositeDisposable()
    private val databaseManager by lazy { DatabaseManager.getInstance(requireContext()) }

    private val listener get() = activity as LibraryControllerListener

    private val emptyStateObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = showEmptyLayoutIfNeeded()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_library_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = LibraryRecyclerViewAdapter(requireContext()) { itemView, position ->
            listener.startPreviewActivity(itemView, position)
        }
        // The library collection is bound to this grid, so changes to the notes reach it.
        databaseManager.createNotesCollection(adapter)
        adapter.registerAdapterDataObserver(emptyStateObserver)
        recyclerView = view.findViewById(R.id.library_recycler_view)
        recyclerView.layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.library_columns))
        recyclerView.adapter = adapter
        emptyLayout = view.findViewById(R.id.library_empty_layout)

        view.findViewById<View>(R.id.btn_create_note).setOnClickListener {
            // Without a paired smartpad there is nothing to write with: pairing comes first.
            if (Preferences.getDevicePreferences(requireContext()).hasPairedDevice()) {
                listener.onLibraryDialogRequest(DialogType.CREATE_FIRST_NOTE)
            } else {
                listener.onDeviceSettingsRequested(false)
            }
        }
        view.findViewById<View>(R.id.btn_device_state).setOnClickListener {
            listener.onDeviceSettingsRequested(Preferences.getDevicePreferences(requireContext()).hasPairedDevice())
        }
        view.findViewById<View>(R.id.library_overflow_menu_settings).setOnClickListener { listener.onSettingsSelected() }
        view.findViewById<View>(R.id.btn_search).setOnClickListener { listener.startTextSearchActivity(false) }

        disposables.add(LibraryBus.listen(TagSelectedEvent::class.java).subscribe {
            databaseManager.currentCollection.filterByTag(it.tag)
        })
        showEmptyLayoutIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        // Notes that came without a thumbnail get one drawn in the background.
        if (!ImageGenerator.isPreviewsGenerated(requireContext())) {
            ImageGenerator.startImageGeneration(requireContext().applicationContext, object : ImageGenerator.OnPreviewGeneratedListener {
                override fun onPreviewGenerated(list: List<Note>) = databaseManager.currentCollection.update()

                override fun onPreviewGenerationFinished() {}
            })
        }
    }

    override fun onDestroyView() {
        disposables.clear()
        adapter.unregisterAdapterDataObserver(emptyStateObserver)
        super.onDestroyView()
    }

    /**
     * Back first leaves a tag filter; only then does the activity handle it.
     */
    fun onBackPressed(): Boolean {
        val collection = databaseManager.currentCollection
        if (collection.filterTag != null) {
            collection.clearFilter()
            return true
        }
        return false
    }

    private fun showEmptyLayoutIfNeeded() {
        val isEmpty = adapter.itemCount == 0 && databaseManager.currentCollection.filterTag == null
        emptyLayout.visibility = if (isEmpty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    companion object {
        @JvmStatic
        fun newInstance() = LibraryContainerFragment()
    }
}
