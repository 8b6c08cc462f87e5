/*
 * Builds the tag-picking dialog shown for selected notes, as either a bottom sheet or an anchored
 * dialog, using the tag names held by DatabaseManager. Both builders read those names, sort them
 * case-insensitively into an ordered set and pass them, with the selected notes' tags and count,
 * to a TagManagerDialogAdapter. They then pick an empty-state layout or hand off to
 * createTagsDialog for the list layout. Either dialog closes when touched outside.
 */
@file:JvmName("TagManagerDialogBuilder")

package com.renreria.mate.controller

import android.app.Dialog
import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout

import com.renreria.mate.R
import com.renreria.mate.dialog.AnchoredDialog
import com.renreria.mate.model.InkspaceTag
import com.renreria.mate.persistence.DatabaseManager

fun buildBottomSheetDialog(context: Context, selectedNoteTags: List<InkspaceTag>, selectedNotesSize: Int, listener: TagDialogClickDelegate): BottomSheetDialog {
    val dialogTagManager = BottomSheetDialog(context)
    // sortedBy is stable and toSet keeps first-seen order while dropping only exact duplicates, so
    // ["b","A","a","b"] becomes {"A","a","b"}.
    val tagList = DatabaseManager.getInstance(context).tagsHolder.tags.sortedBy { it.toLowerCase() }.toSet()
    // The adapter is built even when there are no tags, though only the list branch uses it.
    val dialogAdapter = TagManagerDialogAdapter(context, dialogTagManager, tagList, selectedNoteTags, selectedNotesSize, listener)

    // With no tags the dialog gets the no-tags layout and no recycler view.
    if (tagList.isEmpty()) {
        dialogTagManager.setContentView(R.layout.tag_dialog_no_tags)
    } else {
        createTagsDialog(context, dialogTagManager, tagList, dialogAdapter)
    }
    dialogTagManager.setCanceledOnTouchOutside(true)
    return dialogTagManager
}

fun buildAnchoredDialog(context: Context, selectedNoteTags: List<InkspaceTag>, selectedNotesSize: Int, listener: TagDialogClickDelegate): AnchoredDialog {
    val dialogTagManager = AnchoredDialog(context, R.style.ContextMenu_OverFlow)
    val tagList = DatabaseManager.getInstance(context).tagsHolder.tags.sortedBy { it.toLowerCase() }.toSet()
    val dialogAdapter = TagManagerDialogAdapter(context, dialogTagManager, tagList, selectedNoteTags, selectedNotesSize, listener)

    if (tagList.isEmpty()) {
        dialogTagManager.setContentView(R.layout.tag_dialog_no_tags)
    } else {
        createTagsDialog(context, dialogTagManager, tagList, dialogAdapter)
    }
    dialogTagManager.setCanceledOnTouchOutside(true)
    return dialogTagManager
}

/**
 * Shared by both builders through the Dialog bound; setContentView must run before the
 * findViewById calls, which search the inflated layout.
 */
private fun <T : Dialog> createTagsDialog(context: Context, container: T, tagsSet: Set<String>, dialogAdapter: TagManagerDialogAdapter) {
    container.setContentView(R.layout.dialog_tag_manager)
    val contentView = container.findViewById<View>(R.id.tag_dialog_container)
    // The !! throws if the layout lacks this id.
    val dialogRecyclerView = container.findViewById<RecyclerView>(R.id.tag_dialog_recycler_view)!!
    // More than six tags caps the height at the dimension so the list scrolls: 7 tags use the
    // dimension, 6 wrap their content.
    val height = if (tagsSet.size > 6) context.resources.getDimensionPixelSize(R.dimen.tag_manager_dialog_max_height) else RecyclerView.LayoutParams.WRAP_CONTENT

    // Skipped when the container view is absent; otherwise it spans full width at the chosen
    // height.
    contentView?.layoutParams = FrameLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height)
    dialogRecyclerView.adapter = dialogAdapter
    dialogRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
}
