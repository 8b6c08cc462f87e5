/*
 * Lists every tag in allTags as a dialog row and marks how widely each tag is applied across the
 * selected notes. A tag is in state NONE, SOME or ALL, found by comparing its per-tag count with
 * selectedNotesSize. Applied tags are shown in bold. Clicking a row applies the tag in the NONE
 * and SOME states, removes it in the ALL state, and then closes the dialog. Recycled holders clear
 * the button flags first, because each state sets only one flag.
 */
package com.renreria.mate.controller

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.renreria.mate.R
import com.renreria.mate.model.InkspaceTag
import com.renreria.mate.view.TintableImageView

class TagManagerDialogAdapter(private val context : Context, val dialogTagManager : Dialog,   private val allTags: Set<String>, private val selectedNoteTags : List<InkspaceTag>, private val selectedNotesSize : Int, private val listener : TagDialogClickDelegate) : RecyclerView.Adapter<TagManagerDialogAdapter.TagManagerDialogViewHolder>() {

    private val layoutInflater = LayoutInflater.from(context)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagManagerDialogViewHolder {
        val itemView = layoutInflater.inflate(R.layout.dialog_tag_manager_item, parent, false)
        return TagManagerDialogViewHolder(itemView)
    }


    override fun onBindViewHolder(holder: TagManagerDialogViewHolder, position: Int) {

            // elementAt walks the set in its iteration order, so row order follows that order and
            // each bind scans up to position.
            val tagName = allTags.elementAt(position)

            val state = determineState(selectedNotesSize, selectedNoteTags, tagName)
            // The button's enabled and selected flags were cleared in onViewRecycled before this
            // holder is bound again.
            holder?.bind(tagName, state, listener)
    }

    override fun onViewRecycled(holder: TagManagerDialogViewHolder) {
        (holder as TagManagerDialogViewHolder).resetApplyBtnState()
        super.onViewRecycled(holder)

    }

    override fun getItemCount() = allTags.size

    /**
     * With 3 notes selected, an entry ("work", 2) gives SOME, ("work", 3) gives ALL, and a tag
     * with no entry gives NONE. The first component of each InkspaceTag is used as the name and
     * the second as the count.
     */
    private fun determineState(selectedNotesCount: Int, selectedNoteTags: List<InkspaceTag>, currentTag: String): TagAppliedState {

        val selectedTagNames = selectedNoteTags.map { (tagName) -> tagName }

        var state = TagAppliedState.ALL

        if (currentTag !in selectedTagNames) {
            state = TagAppliedState.NONE
        } else {
            // If the same name appears more than once, the last matching entry decides the state.
            for ((tagName, tagCount) in selectedNoteTags) {
                if (tagName == currentTag) {
                    if (tagCount != selectedNotesCount)
                        state = TagAppliedState.SOME
                    else
                        state = TagAppliedState.ALL

                }
            }
        }

        return state

    }



    enum class TagAppliedState {
        NONE, SOME, ALL
    }


    inner class TagManagerDialogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val  btnApplyStateful: TintableImageView = itemView.findViewById(R.id.tag_dialog_btn_apply)
        private  val txtItemName : TextView = itemView.findViewById(R.id.tag_dialog_text_name)

        fun bind(tagName: String, state: TagAppliedState, listener : TagDialogClickDelegate) {
            txtItemName.text = tagName
            val typeFaceStyle = if (state == TagAppliedState.NONE) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
            txtItemName.typeface = typeFaceStyle

            setOnclickListener(state, listener, tagName)

            setTagAppliedState(state)


        }


        /**
         * NONE changes only isEnabled and SOME only isSelected. Without this reset, a row bound as
         * SOME after being ALL would stay enabled, and a row bound as NONE after SOME would stay
         * selected.
         */
        fun resetApplyBtnState() {
            btnApplyStateful.isEnabled = false
            btnApplyStateful.isSelected = false
        }


        /**
         * The state is captured when the row is bound, and the click acts on that captured value
         * without checking it again.
         */
        private fun setOnclickListener(state: TagAppliedState, listener: TagDialogClickDelegate, tag: String) {
            itemView.setOnClickListener {
                when (state) {
                    TagAppliedState.NONE -> listener.applyTag(tag)
                    TagAppliedState.SOME -> listener.applyTag(tag)
                    TagAppliedState.ALL -> listener.removeTag(tag)
                }

                // The dialog closes after every choice, so each opening makes at most one change.
                dialogTagManager.dismiss()
            }
        }

        @Suppress("DEPRECATION")
        private fun setTagAppliedState(state: TagAppliedState) {
            when (state) {
                TagAppliedState.NONE -> btnApplyStateful.isEnabled = false
                TagAppliedState.SOME -> btnApplyStateful.isSelected = true
                TagAppliedState.ALL -> btnApplyStateful.isEnabled = true
            }
            // From API 23 the theme-aware overload is used, and the deprecated call is kept for
            // older devices.
            val colors = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context.resources.getColorStateList(R.color.tag_dialog_btn_apply_stateful, context.theme)
            } else {
                context.resources.getColorStateList(R.color.tag_dialog_btn_apply_stateful)
            }
            btnApplyStateful.setTintColor(colors)
        }
    }
}
