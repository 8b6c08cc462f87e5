/*
 * Keeps a sorted, case-insensitive list of the store's tags on screen and refreshes it after each
 * confirmed rename or delete. The adapter's row callbacks open a dialog, the dialog calls
 * DatabaseManager, and loadTags then rereads the tag holder into the adapter and switches the
 * empty text on or off. Back-button clicks and tag picks leave through the navigator and click
 * delegate given at construction.
 */
package com.renreria.mate.controller

import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.R
import com.renreria.mate.adapter.TagManagerAdapter
import com.renreria.mate.persistence.DatabaseManager

/**
 * The tag manager: lists the tags of the store in alphabetical order; picking one goes to the
 * click delegate, the back button to the navigator; a tag is renamed or deleted on all its notes.
 */
class TagManagerController(private val context: Context, private val navigator: TagFragmentNavigator,
                           clickDelegate: TagManagerAdapter.TagManagerClickDelegate, contentView: View) {

    /**
     * Receives the click on the header's back button.
     */
    interface TagFragmentNavigator {
        fun onBackPressed()
    }

    /**
     * Built with the click delegate, so a tag pick goes from the adapter to the delegate without
     * passing through this controller.
     */
    private val adapter = TagManagerAdapter(context, clickDelegate)
    private val emptyView: View = contentView.findViewById(R.id.tag_manager_empty_text)

    init {
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.tag_manager_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        contentView.findViewById<View>(R.id.btn_back).setOnClickListener { navigator.onBackPressed() }
        // Rename and delete on a row come back here as the tag's text, which the dialogs below act
        // on.
        adapter.onRenameClicked = { showRenameDialog(it) }
        adapter.onDeleteClicked = { showDeleteDialog(it) }
        // Fills the list once at construction; after that it is refilled after each confirmed
        // change.
        loadTags()
    }

    /** A new name for the tag, on every note that carries it. */
    private fun showRenameDialog(tag: String) {
        val field = EditText(context).apply {
            id = R.id.tag_manager_rename_field
            setSingleLine()
            setText(tag)
        }
        AlertDialog.Builder(context)
                .setTitle(R.string.tag_manager_rename_title)
                .setView(field)
                .setPositiveButton(R.string.tag_manager_rename) { _, _ ->
                    val newTag = field.text.toString().trim()
                    // Blank input or the same name after trimming does nothing: for tag "work",
                    // typing " work " trims to "work" and is ignored.
                    if (newTag.isNotEmpty() && newTag != tag) {
                        // The completion callback is ignored; the list is reread as soon as the
                        // call returns.
                        DatabaseManager.getInstance(context).renameTag(tag, newTag) { _, _ -> }
                        loadTags()
                    }
                }
                .setNegativeButton(R.string.custom_dialog_button_cancel, null)
                .show()
    }

    private fun showDeleteDialog(tag: String) {
        AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.tag_manager_delete_title, tag))
                .setMessage(R.string.tag_manager_delete_message)
                .setPositiveButton(R.string.tag_manager_delete) { _, _ ->
                    DatabaseManager.getInstance(context).deleteTag(tag) { _, _ -> }
                    loadTags()
                }
                .setNegativeButton(R.string.custom_dialog_button_cancel, null)
                .show()
    }

    fun loadTags() {
        // Case-insensitive order puts "apple", "Banana", "cherry" in that order, where plain
        // String order would put "Banana" first.
        val tags = DatabaseManager.getInstance(context).tagsHolder.tags.sortedWith(String.CASE_INSENSITIVE_ORDER)
        adapter.setTags(tags)
        // The empty text shows only when the holder has no tags.
        emptyView.visibility = if (tags.isEmpty()) View.VISIBLE else View.GONE
    }

    /** The list has no state of its own that back would leave. */
    fun onBackConsumed(): Boolean = false
}
