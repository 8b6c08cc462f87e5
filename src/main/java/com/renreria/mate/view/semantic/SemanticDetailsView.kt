/*
 * Builds its five child views in code, stacked vertically with the button on top, and fills them
 * from a semantic entity. Each text falls back to a second field of the entity when the first is
 * null.
 */
package com.renreria.mate.view.semantic

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.renreria.mate.cloud.model.SemanticEntity

/**
 * The details of a semantic entity: its title, concept, description and a link to its article.
 * The title button closes the sheet on phones; it turns with the sheet's slide.
 */
class SemanticDetailsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val titleButton = Button(context).apply { text = "\u2304" }
    private val title = TextView(context)
    private val concept = TextView(context)
    private val description = TextView(context)
    private val link = TextView(context)

    init {
        orientation = VERTICAL
        listOf(titleButton, title, concept, description, link).forEach { addView(it) }
    }

    fun populateFields(entity: SemanticEntity) {
        title.text = entity.title ?: entity.label
        concept.text = entity.relevantConcept
        description.text = entity.description ?: entity.abstractText
        // Captured for the click listener, which is replaced on each populate; a null url leaves
        // the link inert.
        val url = entity.wikipediaUrl ?: entity.url
        link.text = url
        link.setOnClickListener { if (url != null) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    fun animateTitleButton(slideOffset: Float) {
        // slideOffset 1 gives 0 degrees, 0 gives 180, and -1 gives 360, which looks the same as 0.
        titleButton.rotation = 180 * (1 - slideOffset)
    }

    fun setTitleButtonListener(listener: OnClickListener) {
        titleButton.setOnClickListener(listener)
    }

    fun hideTitleButton() {
        // Gone, so it takes no space in the vertical layout.
        titleButton.visibility = View.GONE
    }
}
