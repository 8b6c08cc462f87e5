/*
 * Displays a list of ink-to-action entries in a RecyclerView. Each row shows the entry's text plus
 * an icon, title and button label picked by its action type. Rows are inflated in
 * onCreateViewHolder and filled in onBindViewHolder, which then has the holder wire its two
 * buttons. The copy button puts the row's text on the clipboard and shows a toast. The action
 * button passes the row's entry to onButtonClick, which the host sets.
 */
package com.renreria.mate.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.R
import com.renreria.mate.model.InkToActionData

class InkToActionAdapter(private val context: Context, private val mList: List<InkToActionData>) :
    RecyclerView.Adapter<InkToActionAdapter.ViewHolder>() {

    /**
     * While this stays null, tapping a row's action button does nothing.
     */
    var onButtonClick: ((InkToActionData) -> Unit)? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.ink_to_action_item_view, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.tag = position
        val inkToActionData = mList[position]

        holder.contentView.text = inkToActionData.content
        // The title and the button use the same string for each type.
        when (inkToActionData.actionType) {
            InkToActionData.ActionType.MAIL -> {
                holder.imageView.setImageResource(R.drawable.icn_ita_mail)
                holder.titleView.text = context.getString(R.string.ink_to_action_email)
                holder.setActionBtn.text = context.getString(R.string.ink_to_action_email)

            }
            InkToActionData.ActionType.EVENT -> {
                holder.imageView.setImageResource(R.drawable.icn_ita_event)
                holder.titleView.text = context.getString(R.string.ink_to_action_event)
                holder.setActionBtn.text = context.getString(R.string.ink_to_action_event)

            }
            InkToActionData.ActionType.REMINDER -> {
                holder.imageView.setImageResource(R.drawable.icn_ita_reminder)
                holder.titleView.text = context.getString(R.string.ink_to_action_reminder)
                holder.setActionBtn.text = context.getString(R.string.ink_to_action_reminder)
            }
        }
        // Listeners are set again on every bind, replacing any earlier ones on a reused holder.
        holder.initialize()
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val imageView: ImageView = itemView.findViewById(R.id.inkToActionIcon)
        val titleView: TextView = itemView.findViewById(R.id.inkToActionTitle)
        val contentView: TextView = itemView.findViewById(R.id.inkToActionContent)
        val copyBtn = itemView.findViewById<View>(R.id.copyBtn)
        val setActionBtn = itemView.findViewById<Button>(R.id.setActionBtn)

        fun initialize() {
            copyBtn.setOnClickListener {
                // adapterPosition is read when the click happens, not at bind time, so a row that
                // has moved since binding still acts on its current entry.
                copyToClipboard(context, mList[adapterPosition].content)
                Toast.makeText(
                    context,
                    context.getString(R.string.ink_to_action_copy_toast),
                    Toast.LENGTH_SHORT
                ).show()
            }
            setActionBtn.setOnClickListener {
                onButtonClick?.invoke(mList[adapterPosition])
            }
        }

        private fun copyToClipboard(context: Context, text: CharSequence) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "label" is only the clip's description; text is what gets pasted.
            val clip = ClipData.newPlainText("label", text)
            clipboard.setPrimaryClip(clip)
        }
    }
}
