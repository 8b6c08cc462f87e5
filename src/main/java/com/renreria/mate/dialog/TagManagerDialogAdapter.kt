/*
 * Lists every known tag in a dialog and shows, for each, whether it is applied to none, some or
 * all of the selected notes. The adapter works out that state from each tag's count among the
 * selected notes and passes it, with the tag name, to the view holder. The holder bolds applied
 * tags, sets the apply button's enabled and selected flags, and forwards clicks to the delegate
 * with the state it was bound with.
 */
package com.renreria.mate.dialog

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renreria.mate.R
import com.renreria.mate.model.InkspaceTag
import com.renreria.mate.view.TintableImageView

class TagManagerDialogAdapter(
    private val context: Context,
    private val allTags: Set<String>,
    private val selectedNoteTags: List<InkspaceTag>,
    private val selectedNotesSize: Int,
    private val listener: TagDialogClickDelegate) : RecyclerView.Adapter<TagManagerDialogAdapter.TagManagerDialogViewHolder>() {

    private val layoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagManagerDialogViewHolder {
        return TagManagerDialogViewHolder(layoutInflater.inflate(R.layout.dialog_tag_manager_item, parent, false))
    }

    override fun onBindViewHolder(holder: TagManagerDialogViewHolder, position: Int) {
        // elementAt walks the set in iteration order, so a position maps to the same tag only
        // while that order stays fixed.
        with(allTags.elementAt(position)) {
            holder.bind(this, determineState(selectedNotesSize, selectedNoteTags, this), listener)
        }
    }

    override fun onViewRecycled(holder: TagManagerDialogViewHolder) {
        // Each state sets only one of the button's two flags, so both are cleared here, or a
        // recycled holder would keep the previous tag's flag.
        holder.resetApplyBtnState()
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int {
        return allTags.size
    }

    /**
     * With 3 notes selected, a tag whose count is 3 gives ALL, a count of 2 gives SOME, and a tag
     * absent from the list gives NONE.
     */
    private fun determineState(selectedNotesCount: Int, selectedNoteTags: List<InkspaceTag>, currentTag: String): TagAppliedState {
        var tagAppliedState: TagAppliedState = TagAppliedState.ALL
        if (selectedNoteTags.map { (name) -> name }.contains(currentTag)) {
            selectedNoteTags.forEach { (name, count) ->
                if (name == currentTag) {
                    tagAppliedState = if (count == selectedNotesCount) TagAppliedState.ALL else TagAppliedState.SOME
                }
            }
        } else {
            tagAppliedState = TagAppliedState.NONE
        }
        return tagAppliedState
    }

    enum class TagAppliedState {
        NONE, SOME, ALL
    }

    inner class TagManagerDialogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val btnApplyStateful = itemView.findViewById<TintableImageView>(R.id.tag_dialog_btn_apply)

        private val txtItemName = itemView.findViewById<TextView>(R.id.tag_dialog_text_name)

        fun bind(tagName: String, state: TagAppliedState, listener: TagDialogClickDelegate) {
            txtItemName.text = tagName
            with(txtItemName) {
                typeface = if (state != TagAppliedState.NONE ) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            setOnclickListener(state, listener, tagName)
            setTagAppliedState(state)
        }

        fun resetApplyBtnState() {
            btnApplyStateful.isEnabled = false
            btnApplyStateful.isSelected = false
        }

        private fun setOnclickListener(state: TagAppliedState, listener: TagDialogClickDelegate, tagName: String) {
            // The lambda captures the state from this bind, so the delegate receives the state
            // shown when the row was bound.
            itemView.setOnClickListener { listener.onTagClicked(tagName, state) }
        }

        private fun setTagAppliedState(state: TagAppliedState) {
            when(state) {
                TagAppliedState.NONE -> btnApplyStateful.isEnabled = false
                TagAppliedState.SOME -> btnApplyStateful.isSelected = true
                TagAppliedState.ALL -> btnApplyStateful.isEnabled = true
            }
            // The theme-aware overload exists only from API 23, so older versions use the overload
            // without a theme.
            val stateList: ColorStateList = if (Build.VERSION.SDK_INT >= 23) {
                context.resources.getColorStateList(R.color.tag_dialog_btn_apply_stateful, context.theme)
            } else {
                context.resources.getColorStateList(R.color.tag_dialog_btn_apply_stateful)
            }
            btnApplyStateful.setTintColor(stateList)
        }
    }
}
