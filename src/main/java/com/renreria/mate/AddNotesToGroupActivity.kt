/*
 * Loads the group named by the id extra and closes at once when none is found. The candidate list
 * is fixed at creation and feeds a grid adapter whose item clicks toggle ids in a set that
 * survives recreation through the saved state. Saving fetches the group again, appends the picked
 * candidates in list order, writes the group through groupsManager and then
 * DatabaseManager.updateGroup, and returns the id with RESULT_OK.
 */
package com.renreria.mate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.util.OrientationUtils
import com.renreria.mate.util.Utils
import com.renreria.mate.view.library.ImageLoader

/**
 * Picks notes of the library for a group ("extraGroupId", just made when "extraNewGroup"). The
 * picked notes join the group in the store, and the group's id goes back so the library opens it.
 */
class AddNotesToGroupActivity : BaseActivity() {

    private val databaseManager by lazy { DatabaseManager.getInstance(this) }
    private lateinit var groupId: String
    private lateinit var notes: List<Note>
    /**
     * Keeps insertion order, but saving follows the list order instead.
     */
    private val picked = linkedSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setOrientation()
        setContentView(R.layout.activity_add_notes_to_group)
        // A missing extra becomes an empty id, which goes to the lookup like any other.
        groupId = intent.getStringExtra("extraGroupId") ?: ""
        val group = databaseManager.groupsManager.findGroupById(groupId)
        if (group == null) {
            // No result is set here, so the caller receives RESULT_CANCELED.
            finish()
            return
        }
        title = getString(if (intent.getBooleanExtra("extraNewGroup", false)) R.string.add_notes_to_new_group_title
                else R.string.add_notes_to_group_title, group.name)
        // Restored picks may name notes no longer in the list; saveGroup filters by the list, so
        // those are ignored.
        savedInstanceState?.getStringArrayList(KEY_PICKED)?.let { picked.addAll(it) }
        // The library's notes, in its order, that the group doesn't hold yet.
        notes = databaseManager.notesCollection.notes.map { it.note }.filter { it.identifier !in group.documents }

        val recyclerView = findViewById<RecyclerView>(R.id.add_notes_recycler_view)
        recyclerView.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.library_columns))
        recyclerView.adapter = NotesAdapter()
        findViewById<View>(R.id.add_notes_btn_save).setOnClickListener { saveGroup() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(KEY_PICKED, ArrayList(picked))
    }

    private fun saveGroup() {
        // The group is fetched again at save time; if it is gone by then, the tap does nothing and
        // the screen stays open.
        val group = databaseManager.groupsManager.findGroupById(groupId) ?: return
        // Picks are added in the library's order, not the tap order: tapping the notes at
        // positions 3 and then 0 appends the one at 0 first.
        notes.filter { it.identifier in picked }.forEach { group.documents.add(it.identifier) }
        databaseManager.groupsManager.saveGroup(group)
        databaseManager.updateGroup(group)
        setResult(Activity.RESULT_OK, Intent().putExtra("extraGroupId", groupId))
        finish()
    }

    private inner class NotesAdapter : RecyclerView.Adapter<NoteHolder>() {
        override fun getItemCount() = notes.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteHolder {
            val holder = NoteHolder(layoutInflater.inflate(R.layout.add_notes_item, parent, false))
            holder.itemView.setOnClickListener {
                // The position is read at click time because the bound one may be stale;
                // NO_POSITION during a layout change ignores the tap.
                val position = holder.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val id = notes[position].identifier
                // A toggle: remove returns false when the id was not picked, and then it is added.
                if (!picked.remove(id)) picked.add(id)
                // Rebinds only that cell, so its check box follows the set.
                notifyItemChanged(position)
            }
            return holder
        }

        override fun onBindViewHolder(holder: NoteHolder, position: Int) {
            val note = notes[position]
            // The thumbnail height comes from the inflated layout params, so the image is loaded
            // for the cell's layout height.
            ImageLoader.getInstance(this@AddNotesToGroupActivity).library(holder.itemView, note.identifier, note.templateId,
                    holder.thumbnail.layoutParams.height, OrientationUtils.getDegrees(note.orientation))
            holder.date.text = Utils.getDateStringFromMillis(note.creationDate)
            // Set on every bind, because a recycled holder still shows the previous note's check
            // state.
            holder.check.isChecked = note.identifier in picked
        }
    }

    private class NoteHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.img_file_thumb)
        val check: CheckBox = itemView.findViewById(R.id.add_notes_item_check)
        val date: TextView = itemView.findViewById(R.id.library_item_date)
    }

    companion object {
        private const val KEY_PICKED = "picked_notes"
    }
}
