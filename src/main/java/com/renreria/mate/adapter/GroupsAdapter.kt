/*
 * Feeds a RecyclerView of groups taken from the database's groups manager, followed by one extra
 * tile at the end for adding a group. Groups live in a SortedList whose ordering comes from
 * SortedGroupCallback; add, delete and refreshGroups change that list. Each group position binds a
 * title and, when the group has a first document, a thumbnail loaded through ImageLoader. Clicks
 * in GroupHolder go to itemManipulator, which must be assigned before any group is bound or
 * clicked. previewViewSize sizes every preview, so it should be set before binding.
 */
package com.renreria.mate.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.renreria.cloud.models.Group
import com.renreria.mate.R
import com.renreria.mate.controller.library.itemManupulator.BaseItemManipulator
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.util.OrientationUtils
import com.renreria.mate.view.library.ImageLoader
import kotlin.properties.Delegates

class GroupsAdapter(private val context: Context) : RecyclerView.Adapter<GroupsAdapter.GroupHolder>() {

    private val databaseManager: DatabaseManager = DatabaseManager.getInstance(context)
    private val manager = databaseManager.groupsManager
    private val groups = SortedList(Group::class.java, SortedGroupCallback(this))
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Until assigned, -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so previews fill their
     * parent.
     */
    var previewViewSize: Int = -1
    lateinit var itemManipulator: BaseItemManipulator
    var isSelection: Boolean by Delegates.observable(false) { _, _, _  ->
    }

    init {
        groups.addAll(manager.groups)
        notifyItemRangeInserted(0, manager.groups.size)
    }

    /**
     * The add tile gets a fixed resource id; groups use their hashCode, so an id stays stable only
     * while the group's hashCode does.
     */
    override fun getItemId(position: Int): Long = if (isItemAddGroup(position)) R.id.item_add_group_id.toLong() else groups[position].hashCode().toLong()

    override fun getItemViewType(position: Int): Int {
        return if (isItemAddGroup(position)) VIEW_TYPE_ADD
        else VIEW_TYPE_GROUP
    }

    override fun onViewRecycled(holder: GroupHolder) {
        super.onViewRecycled(holder)
        holder.cleanup()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): GroupHolder {
        return when (viewType) {
            VIEW_TYPE_GROUP -> GroupHolder(layoutInflater.inflate(R.layout.group_item_layout, viewGroup, false))
            // Both view types use the same layout; the bind step decides which parts are visible.
            VIEW_TYPE_ADD   -> GroupHolder(layoutInflater.inflate(R.layout.group_item_layout, viewGroup, false))
            else            -> {
                throw IllegalArgumentException("Unknown viewType: $viewType is passed")
            }
        }
    }

    override fun onBindViewHolder(groupHolder: GroupHolder, position: Int) {
        // Applied to both tile kinds, so the add tile has the same size as the group previews.
        applyLayoutParams(groupHolder.previewContainer)
        if(isItemAddGroup(position)) {
            bindAddGroupItem(groupHolder)
        } else {
            bindGroupItem(groupHolder, position)
        }
    }

    private fun applyLayoutParams(v: View) {
        // The safe cast yields null when params are absent or of another type; fresh
        // RelativeLayout params then replace them.
        var layoutParams = v.layoutParams as? RelativeLayout.LayoutParams
        if (layoutParams == null) {
            layoutParams = RelativeLayout.LayoutParams(previewViewSize, previewViewSize)
        } else if(layoutParams?.width == previewViewSize && layoutParams?.height == previewViewSize) {
            return
        }else{
            layoutParams?.width = previewViewSize
            layoutParams?.height = previewViewSize
        }
        v.layoutParams = layoutParams
    }

    private fun bindAddGroupItem(holder: GroupHolder) {
        holder.imageView.visibility = View.GONE
        holder.imageViewHolder.visibility = View.GONE
        holder.groupTitle.visibility = View.GONE
        holder.addButton.visibility = View.VISIBLE
        val addGroupText = holder.itemView.findViewById<TextView>(R.id.tv_add_group);
        // During selection the add tile looks disabled, though its click still reaches
        // onAddItemClick.
        addGroupText.isEnabled =!isSelection
        val addGroupIcon = holder.itemView.findViewById<ImageView>(R.id.icon_add_group);
        addGroupIcon.isEnabled = !isSelection
    }

    private fun bindGroupItem(holder: GroupHolder, position: Int) {
        // Selection state is restored first, because a recycled holder may carry the highlight of
        // the item it showed before.
        checkSelection(holder, position)

        holder.imageView.visibility = View.VISIBLE
        holder.imageViewHolder.visibility = View.VISIBLE
        holder.groupTitle.visibility = View.VISIBLE
        holder.addButton.visibility = View.GONE
        val group = groups[position]
        holder.groupTitle.text = group.name

        // Without a first document no thumbnail is requested; the recycled image was already
        // cleared in cleanup.
        val notesId = group.firstDocumentId ?: return
        databaseManager.findNoteById(notesId)?.let {
            // The note's stored orientation is converted to degrees so the loader can rotate the
            // preview.
            val orientation = OrientationUtils.getDegrees(it.orientation)
            ImageLoader.getInstance(context).library(holder.itemView, notesId,it.templateId, previewViewSize, orientation)
        }
    }

    private fun checkSelection(holder: GroupHolder, position: Int) {
        holder.isSelected = itemManipulator.isItemSelected(position)
    }

    /**
     * The extra slot is the add tile: with 3 groups the count is 4, and position 3 is the add
     * tile.
     */
    override fun getItemCount(): Int = groups.size() + 1

    private fun isItemAddGroup(position: Int): Boolean = position == itemCount - 1

    /**
     * Valid only for positions below groups.size(), which excludes the add tile.
     */
    fun getItem(position: Int): Group = groups[position]

    fun add(group: Group) {
        // SortedList places the group by the callback's ordering, not at the end.
        groups.add(group)
    }

    fun delete(group: Group) {
        groups.remove(group)
    }

    fun refreshGroups() {
        with(groups) {
            clear()
            addAll(manager.groups)
        }
        // The whole list is rebound after the reload, on top of whatever per-item notices the
        // callback sends.
        notifyDataSetChanged()
    }

    inner class GroupHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val imageView: ImageView = itemView.findViewById(R.id.img_file_thumb)
        val addButton : View = itemView.findViewById(R.id.group_add_item_button)
        val groupTitle: TextView = itemView.findViewById(R.id.group_title)
        val previewContainer: View = itemView.findViewById(R.id.group_preview_container)
        val imageViewHolder: View = itemView.findViewById(R.id.group_thumb_preview_holder)
        /**
         * Time of the last accepted click, used to drop rapid repeats on this holder.
         */
        private var lastClickTime: Long = 0

        /**
         * Each assignment pushes the new state to the views, even when the value is unchanged.
         */
        var isSelected by Delegates.observable(false) { _, _, newValue  ->
            setSelection(newValue)
        }

        init {
            itemView.setOnClickListener(this)
        }

          fun setSelection(isSelected: Boolean) {
            imageViewHolder.isSelected = isSelected
            imageView.isSelected = isSelected
        }

        override fun onClick(v: View) {
            // A click within 100 ms of the previously accepted one is ignored.
            if (System.currentTimeMillis() - lastClickTime < 100) {
                return
            }
            lastClickTime = System.currentTimeMillis()
            // adapterPosition is -1 while the holder is not bound to an item, and the check
            // rejects it.
            if (isValidPosition(adapterPosition)) {
                if (isItemAddGroup(adapterPosition)){
                    itemManipulator.onAddItemClick()
                }
                else {
                    itemManipulator.onItemClick(this, adapterPosition)
                }
            }
        }

        private fun isValidPosition(position: Int): Boolean {
            return position > -1 && position < itemCount
        }

        internal fun cleanup() {
            // Cancels any pending thumbnail load so it cannot land in this view after it is reused
            // for another item.
            ImageLoader.getInstance(context).cancelRequest(imageView)
            imageView.setImageDrawable(null)
        }
    }


    companion object {
        private const val VIEW_TYPE_GROUP = 0
        private const val VIEW_TYPE_ADD = 1
    }
}
