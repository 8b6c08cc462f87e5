package com.renreria.mate.adapter

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.renreria.cloud.models.Group

/**
 * Keeps groups sorted by name, ignoring case, and tells the adapter of each change.
 */
class SortedGroupCallback(adapter: RecyclerView.Adapter<*>) : SortedListAdapterCallback<Group>(adapter) {

    override fun compare(first: Group, second: Group): Int = first.name.compareTo(second.name, ignoreCase = true)

    override fun areContentsTheSame(oldItem: Group, newItem: Group): Boolean =
            oldItem.name == newItem.name && oldItem.documents == newItem.documents

    override fun areItemsTheSame(first: Group, second: Group): Boolean = first.id == second.id
}
