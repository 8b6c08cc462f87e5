package com.renreria.mate.controller

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.R
import com.renreria.mate.adapter.TagManagerAdapter
import com.renreria.mate.persistence.DatabaseManager

/**
 * The tag manager: lists the tags of the store in alphabetical order; picking one goes to the
 * click delegate, the back button to the navigator.
 */
class TagManagerController(private val context: Context, private val navigator: TagFragmentNavigator,
                           clickDelegate: TagManagerAdapter.TagManagerClickDelegate, contentView: View) {

    interface TagFragmentNavigator {
        fun onBackPressed()
    }

    private val adapter = TagManagerAdapter(context, clickDelegate)
    private val emptyView: View = contentView.findViewById(R.id.tag_manager_empty_text)

    init {
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.tag_manager_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        contentView.findViewById<View>(R.id.btn_back).setOnClickListener { navigator.onBackPressed() }
        loadTags()
    }

    fun loadTags() {
        val tags = DatabaseManager.getInstance(context).tagsHolder.tags.sortedWith(String.CASE_INSENSITIVE_ORDER)
        adapter.setTags(tags)
        emptyView.visibility = if (tags.isEmpty()) View.VISIBLE else View.GONE
    }

    /** The list has no state of its own that back would leave. */
    fun onBackConsumed(): Boolean = false
}
