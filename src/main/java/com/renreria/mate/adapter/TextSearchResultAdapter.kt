/*
 * Turns a map of cloud note ids to found text into rows ordered by where each note sits in the
 * current collection, with every case-insensitive keyword match in bold. setSearchResults looks
 * each id up in DatabaseManager's current collection. It keeps the note, its collection index and
 * the highlighted text together, then sorts by that index. onBindViewHolder shows the note's
 * creation date and the text. A click reports the stored collection index, not the row index.
 */
package com.renreria.mate.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.R
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.persistence.DatabaseManager
import java.text.DateFormat
import java.util.Date

/**
 * The notes a text search found, in the order of the current collection: the note's date and its
 * found text with the keywords in bold. A click hands on the note's position in that collection.
 */
class TextSearchResultAdapter(context: Context, private val listener: OnItemClickListener) :
        RecyclerView.Adapter<TextSearchResultAdapter.ResultHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * position is the note's index in the current collection, not its row in this adapter.
     */
    private class Result(val position: Int, val note: Note, val text: CharSequence)

    private val layoutInflater = LayoutInflater.from(context)
    private val databaseManager = DatabaseManager.getInstance(context)
    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    private val results = mutableListOf<Result>()

    /**
     * Results are keyed by the notes' cloud ids; notes the current collection doesn't show are
     * left out.
     */
    fun setSearchResults(keywords: Array<String>?, searchResults: HashMap<String, String>) {
        results.clear()
        val collection = databaseManager.currentCollection
        /**
         * HashMap order is arbitrary; the sort below is what fixes the row order.
         */
        for ((nimbusId, text) in searchResults) {
            val libraryNote = collection.findNoteByNimbusId(nimbusId) ?: continue
            val position = collection.findNoteIndex(libraryNote)
            // A negative index means the note was found by id but isn't in the collection's list,
            // so it gets no row.
            if (position >= 0) results.add(Result(position, libraryNote.note, highlight(text, keywords)))
        }
        results.sortBy { it.position }
        notifyDataSetChanged()
    }

    fun clear() {
        results.clear()
        notifyDataSetChanged()
    }

    private fun highlight(text: String, keywords: Array<String>?): CharSequence {
        val spannable = SpannableString(text)
        val lowerText = text.lowercase()
        // Empty keywords are dropped because indexOf of an empty string returns the start index
        // itself, so the loop would never advance. Null keywords leave the whole text plain.
        keywords?.filter { it.isNotEmpty() }?.forEach { keyword ->
            var start = lowerText.indexOf(keyword.lowercase())
            while (start >= 0) {
                spannable.setSpan(StyleSpan(Typeface.BOLD), start, start + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The next search starts after the current match, so overlapping matches aren't
                // bolded twice. With "INK" in "Ink and ink", bold covers 0 to 3 and 8 to 11.
                start = lowerText.indexOf(keyword.lowercase(), start + keyword.length)
            }
        }
        return spannable
    }

    override fun getItemCount() = results.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
        val holder = ResultHolder(layoutInflater.inflate(R.layout.text_search_result_item, parent, false))
        holder.itemView.setOnClickListener {
            val index = holder.bindingAdapterPosition
            if (index != RecyclerView.NO_POSITION) listener.onItemClick(results[index].position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ResultHolder, position: Int) {
        val result = results[position]
        holder.date.text = dateFormat.format(Date(result.note.creationDate))
        holder.text.text = result.text
    }

    class ResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val date: TextView = itemView.findViewById(R.id.text_search_result_date)
        val text: TextView = itemView.findViewById(R.id.text_search_result_text)
    }
}
