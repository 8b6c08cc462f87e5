/*
 * Holds text content, optional start and end dates, and which kind of action the content maps to.
 */
package com.renreria.mate.model

import java.io.Serializable
import java.util.Date

data class InkToActionData(
        val content: String,
        val startDate: Date?,
        val endDate: Date?,
        val actionType: ActionType
) : Serializable {
    enum class ActionType {
        MAIL, EVENT, REMINDER
    }
}
