/*
 * Shows a list of tag strings, one row each, and routes three actions per row: a tap on the row
 * goes to the delegate given at construction, while the rename and delete buttons call the two
 * settable lambdas. setTags replaces the whole list and redraws every row. The click handlers read
 * the tag at click time, so they stay correct after rows are rebound.
 */
package com.renreria.mate.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.R

/**
 * The tags of the tag manager, one row a tag; a click hands the tag to the delegate, the row's
 * buttons rename or delete it.
 */
class TagManagerAdapter(context: Context, private val delegate: TagManagerClickDelegate) :
        RecyclerView.Adapter<TagManagerAdapter.TagHolder>() {

    interface TagManagerClickDelegate {
        fun onManagerTagClicked(clickedTag: String)
    }

    /** Told which tag a row's rename or delete button is for. */
    var onRenameClicked: (String) -> Unit = {}
    /**
     * Both lambdas default to doing nothing, so a button click before they are set is dropped.
     */
    var onDeleteClicked: (String) -> Unit = {}

    private val layoutInflater = LayoutInflater.from(context)
    private val tags = mutableListOf<String>()

    /**
     * Copies the tags into the adapter's own list, so later changes to the passed collection don't
     * alter the rows; order and duplicates are kept as given.
     */
    fun setTags(newTags: Collection<String>) {
        tags.clear()
        tags.addAll(newTags)
        notifyDataSetChanged()
    }

    override fun getItemCount() = tags.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagHolder {
        val holder = TagHolder(layoutInflater.inflate(R.layout.tag_manager_item, parent, false))
        // Each handler is attached once per holder and looks up the holder's current adapter
        // position on every click. NO_POSITION, as while the row is being removed or right after
        // the data changed, means the click is ignored.
        holder.itemView.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) delegate.onManagerTagClicked(tags[position])
        }
        holder.itemView.findViewById<View>(R.id.tag_manager_item_rename).setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onRenameClicked(tags[position])
        }
        holder.itemView.findViewById<View>(R.id.tag_manager_item_delete).setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onDeleteClicked(tags[position])
        }
        return holder
    }

    override fun onBindViewHolder(holder: TagHolder, position: Int) {
        holder.name.text = tags[position]
    }

    class TagHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tag_manager_item_name)
    }
}
