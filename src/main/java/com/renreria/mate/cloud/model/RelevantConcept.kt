/*
 * Relevant-concept categories, each tied to a string resource for display.
 */
package com.renreria.mate.cloud.model

import com.renreria.mate.R

enum class RelevantConcept(val stringRes: Int) {
    EVENT(R.string.relevant_concept_event),
    PERSON(R.string.relevant_concept_person),
    TOPIC(R.string.relevant_concept_topic),
    LOCATION(R.string.relevant_concept_location),
    ORGANIZATION(R.string.relevant_concept_organization);

    companion object {
        /**
         * Matches the exact constant name, case-sensitively, and returns null when nothing
         * matches: "PERSON" gives PERSON, but "person" gives null.
         */
        fun fromString(relevantConcept: String): RelevantConcept? {
            values().forEach {
                if (it.name == relevantConcept) {
                    return it
                }
            }
            return null
        }
    }
}
