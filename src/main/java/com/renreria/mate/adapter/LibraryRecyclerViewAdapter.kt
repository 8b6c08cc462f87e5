/*
 * Every call reads DatabaseManager's current collection anew, so positions are those of that
 * collection, and any change to it needs a notify call before the grid rebinds. Click listeners
 * are set once per holder and read bindingAdapterPosition at tap time, so a moved holder reports
 * its current item. Thumbnails load through ImageLoader, and the request is cancelled when the
 * holder is recycled.
 */
package com.renreria.mate.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.R
import com.renreria.mate.model.LibraryNote
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.util.OrientationUtils
import com.renreria.mate.view.library.ImageLoader
import com.renreria.mate.view.library.ItemClickHelper
import java.text.DateFormat
import java.util.Date

/**
 * The library grid: one item a note of the current collection, in its order, showing the note's
 * thumbnail (turned the note's way) and date. Taps and long presses go to the item click helper,
 * which keeps the selection.
 */
class LibraryRecyclerViewAdapter(private val context: Context) :
        RecyclerView.Adapter<LibraryRecyclerViewAdapter.ViewHolder>() {

    private val databaseManager = DatabaseManager.getInstance(context)
    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

    var previewViewSize: Int = 0
    var itemClickHelper: ItemClickHelper? = null
    var isSmallLayout: Boolean = false

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.img_file_thumb)
        val date: TextView = itemView.findViewById(R.id.library_item_date)
    }

    /**
     * Indexes the list directly, so a position outside it throws, while getItemId and
     * onBindViewHolder go through getNote and handle a null note.
     */
    fun getItemForPosition(position: Int): LibraryNote = databaseManager.currentCollection.notes[position]

    /** The note's index in the whole library, which the preview pages through. */
    fun getLibraryIndex(position: Int): Int = databaseManager.currentCollection.getLibraryIndex(position)

    /** This library has no section rows. */
    fun isItemHeader(position: Int): Boolean = false

    override fun getItemCount() = databaseManager.currentCollection.size()

    /**
     * The id is the identifier's hash widened to Long, so identifiers with equal hashes share an
     * id. A missing note or identifier gives NO_ID.
     */
    override fun getItemId(position: Int): Long =
            databaseManager.currentCollection.getNote(position)?.identifier?.hashCode()?.toLong() ?: RecyclerView.NO_ID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(context).inflate(R.layout.library_item, parent, false))
        holder.itemView.setOnClickListener {
            val position = holder.bindingAdapterPosition
            // NO_POSITION means the holder is removed or pending a rebind, and the tap is dropped.
            if (position != RecyclerView.NO_POSITION) itemClickHelper?.onItemClick(holder, position)
        }
        holder.itemView.setOnLongClickListener {
            val position = holder.bindingAdapterPosition
            // A stale holder, a missing helper or a false answer all return false, leaving the
            // long press unconsumed.
            position != RecyclerView.NO_POSITION && itemClickHelper?.onLongPress(holder, position) == true
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position with no note leaves the holder showing what it showed before.
        val note = databaseManager.currentCollection.getNote(position) ?: return
        holder.itemView.isSelected = itemClickHelper?.isItemSelected(position) == true
        holder.date.visibility = if (isSmallLayout) View.GONE else View.VISIBLE
        holder.date.text = dateFormat.format(Date(note.creationDate))
        // The height is written only for a positive size that differs from the current one; 0
        // keeps the layout's own height.
        if (previewViewSize > 0 && holder.thumbnail.layoutParams.height != previewViewSize) {
            holder.thumbnail.layoutParams.height = previewViewSize
        }
        ImageLoader.getInstance(context).library(holder.itemView, note.identifier, note.templateId,
                previewViewSize, OrientationUtils.getDegrees(note.orientation))
    }

    override fun onViewRecycled(holder: ViewHolder) {
        // Cancels the thumbnail's request before the holder is bound to another note.
        ImageLoader.getInstance(context).cancelRequest(holder.thumbnail)
    }
}
