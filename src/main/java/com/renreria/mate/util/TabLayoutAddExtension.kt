/*
 * Adds one tab per relevant-concept category to a TabLayout. The one-argument form picks the
 * label, icon and view id for a category, and the second form builds and adds the tab. A null
 * category yields the "all" tab, which has no id tag.
 */
package com.renreria.mate.util

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.google.android.material.tabs.TabLayout
import com.renreria.mate.R
import com.renreria.mate.cloud.model.RelevantConcept

fun TabLayout.addTab(category: RelevantConcept? = null, isTablet: Boolean) {
    when (category) {
        null -> addTab(category, R.string.relevant_concept_all, R.drawable.ic_btn_semantic_all, isTablet = isTablet)
        RelevantConcept.PERSON -> addTab(category, R.string.relevant_concept_person, R.drawable.ic_btn_semantic_person, R.id.person_tab, isTablet)
        RelevantConcept.ORGANIZATION -> addTab(category, R.string.relevant_concept_organization, R.drawable.ic_btn_semantic_org, R.id.organisation_tab, isTablet)
        RelevantConcept.EVENT -> addTab(category, R.string.relevant_concept_event, R.drawable.ic_btn_semantic_event, R.id.event_tab, isTablet)
        RelevantConcept.LOCATION -> addTab(category, R.string.relevant_concept_location, R.drawable.ic_btn_semantic_place, R.id.place_tab, isTablet)
        RelevantConcept.TOPIC -> addTab(category, R.string.relevant_concept_topic, R.drawable.ic_btn_semantic_term, R.id.term_tab, isTablet)
    }
}

/**
 * Icons are set only when isTablet is false. The id resource, or null, is stored as the tab's tag,
 * and addTab's second argument selects the tab only for the null "all" category.
 */
fun TabLayout.addTab(category: RelevantConcept?, @StringRes label: Int, @DrawableRes icon: Int, @IdRes tag: Int? = null, isTablet: Boolean) {
    newTab()
        .setText(label)
        .run {
            if (isTablet.not()) {
                setIcon(icon)
            }
            setTag(tag)
            addTab(this, category == null)
        }
}
