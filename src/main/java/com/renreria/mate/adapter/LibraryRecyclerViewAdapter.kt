package com.renreria.mate.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.R
import com.renreria.mate.model.LibraryNote
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.util.RasterCacheUtils
import java.text.DateFormat
import java.util.Date

/**
 * The library grid: one item a note of the current collection, in its order, showing the note's
 * thumbnail and date. A note whose thumbnail is not drawn yet shows a plain page.
 */
class LibraryRecyclerViewAdapter(private val context: Context, private val onItemClick: (View, Int) -> Unit) :
        RecyclerView.Adapter<LibraryRecyclerViewAdapter.ViewHolder>() {

    private val databaseManager = DatabaseManager.getInstance(context)
    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.img_file_thumb)
        val date: TextView = itemView.findViewById(R.id.library_item_date)
    }

    fun getItemForPosition(position: Int): LibraryNote = databaseManager.currentCollection.notes[position]

    override fun getItemCount() = databaseManager.currentCollection.size()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(context).inflate(R.layout.library_item, parent, false))
        holder.itemView.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClick(holder.itemView, position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val note = databaseManager.currentCollection.getNote(position) ?: return
        holder.date.text = dateFormat.format(Date(note.creationDate))
        val thumb = RasterCacheUtils.getThumbFile(context, note.identifier)
        val bitmap = if (thumb.exists()) BitmapFactory.decodeFile(thumb.path) else null
        if (bitmap != null) {
            holder.thumbnail.setImageBitmap(bitmap)
        } else {
            holder.thumbnail.setImageResource(R.drawable.library_item_placeholder)
        }
    }
}
