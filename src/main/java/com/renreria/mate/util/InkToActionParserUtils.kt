/*
 * Turns a note's recognized handwriting into InkToActionData items for hashtag commands: mail,
 * event and reminder. Each parse*Data function scans the text with a regex that captures what
 * follows its tag, up to the next tag, the end of the text or an end tag. Event and reminder
 * entries also read dd-MM-yyyy dates out of the captured text. parseActionOrder then sorts a list
 * of such items built by the caller into the order in which the tags appear in the text, taking
 * items out of that list as it goes.
 */
@file:JvmName("InkToActionParserUtils")

package com.renreria.mate.util

import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.model.InkToActionData
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * For each tag found, in text order, the first remaining item of the matching type moves from
 * inkToActionMatches into the result, so the caller's list is changed. A tag with no remaining
 * item of its type is skipped. Example: for the text "#event … #mail …" and the list [MAIL a,
 * EVENT b], the result is [b, a] and the input list ends up empty.
 */
fun parseActionOrder(
    note: Note,
    inkToActionMatches: ArrayList<InkToActionData>
): ArrayList<InkToActionData> {
    val textBlock = note.recognizedText
    val matchesList = ArrayList<String>()
    val resultList = ArrayList<InkToActionData>()

    val isCorrectParsingPattern =
        Pattern.compile(
            "#\\s*email|#\\s*mail|#\\s*e\\s*-\\s*mail|#\\s*reminder|#\\s*event", Pattern.CASE_INSENSITIVE
        )

    // A note with no recognized text gives an empty list and leaves inkToActionMatches untouched.
    if (textBlock != null) {
        val matcher = isCorrectParsingPattern.matcher(textBlock)

        while (matcher.find()) {
            // trim only removes the outer spaces, so inner spacing such as "# e - mail" stays here
            // until the spaces are stripped below.
            val mathResult = matcher.group().subSequence(0, matcher.group().length).toString().trim()
            matchesList.add(mathResult)
        }

        for (entry in matchesList) {
            val entryWithoutSpaces = entry.replace(" ", "")
            if (entryWithoutSpaces.equals("#mail", true) || entryWithoutSpaces.equals("#email", true) || entryWithoutSpaces.equals("#e-mail", true)) {
                inkToActionMatches.firstOrNull { inkToActionData -> inkToActionData.actionType == InkToActionData.ActionType.MAIL  }?.let { data ->
                    inkToActionMatches.remove(data)
                    resultList.add(data)
                }
            } else if (entryWithoutSpaces.equals("#event", true)) {
                inkToActionMatches.firstOrNull { inkToActionData -> inkToActionData.actionType == InkToActionData.ActionType.EVENT }?.let{ data ->
                    inkToActionMatches.remove(data)
                    resultList.add(data)
                }
            } else if (entryWithoutSpaces.equals("#reminder", true)) {
                inkToActionMatches.firstOrNull { inkToActionData -> inkToActionData.actionType == InkToActionData.ActionType.REMINDER }?.let { data ->
                    inkToActionMatches.remove(data)
                    resultList.add(data)
                }
            }
        }
    }

    // Items with null or empty content are dropped only after the ordering step, so each one still
    // uses up a tag and is gone from the input list.
    resultList.removeAll { inkToActionData -> inkToActionData.content.isNullOrEmpty() }

    return resultList
}

/**
 * Each match is the text after a literal "# event" with exactly one space, in any letter case. The
 * match is lazy and DOTALL, so it can span several lines and stops at the first following tag, the
 * end of the input or an end tag. The whole trimmed segment, dates included, becomes the content.
 */
fun parseEventData(note: Note): ArrayList<InkToActionData> {
    val resultList = ArrayList<InkToActionData>()
    val textBlock = note.recognizedText
    // SimpleDateFormat is lenient by default, so an out-of-range day such as 32 rolls over into
    // the next month instead of failing.
    val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    val isCorrectParsingPattern = Pattern.compile(
        "((?<=# event))((?s).+?)(?=(?:\\#\\s?event|#\\s?email|#\\s?e\\s?-\\s?mail|#\\s?mail|#\\s?reminder|$|#\\s?end))",
        Pattern.CASE_INSENSITIVE
    )
    if (textBlock != null) {
        val matcher = isCorrectParsingPattern.matcher(textBlock)

        while (matcher.find()) {
            val mathResult = matcher.group().subSequence(0, matcher.group().length).toString()
            // Strips spaces and control characters
            val trimmedResult = mathResult.trim { it <= ' ' }
            val isCorrectDayOfEventPattern =
                Pattern.compile("\\s*\\d{2}\\s*-\\s*\\d{2}\\s*-\\s*\\d{4}\\s*", Pattern.CASE_INSENSITIVE)

            val times = isCorrectDayOfEventPattern.matcher(trimmedResult)
            val eventTimeList = ArrayList<String>()
            // A date written with spaces, like "dd - MM - yyyy", is reduced to "dd-MM-yyyy" before
            // it is parsed.
            while (times.find()) {
                val timeResult = times.group().subSequence(0, times.group().length).toString()
                    .replace(" ", "")
                    .trim()
                eventTimeList.add(timeResult)
            }
            // Only the first two dates are used, as start and end; any further ones are ignored.
            if (eventTimeList.size > 1) {
                var from: Date? = null
                var to: Date? = null
                // If the first parse fails, the second is never tried and both stay null. If only
                // the second fails, from keeps its value.
                try {
                    from = dateFormat.parse(eventTimeList[0])
                    to = dateFormat.parse(eventTimeList[1])
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                resultList.add(InkToActionData(trimmedResult, from, to, InkToActionData.ActionType.EVENT))
            } else if (eventTimeList.size == 1) {
                var from: Date? = null
                try {
                    from = dateFormat.parse(eventTimeList[0])
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                resultList.add(InkToActionData(trimmedResult, from, null, InkToActionData.ActionType.EVENT))
            } else {
                resultList.add(InkToActionData(trimmedResult, null, null, InkToActionData.ActionType.EVENT))
            }
        }
    }
    return resultList
}

/**
 * The lookbehind accepts #mail, #email or #e-mail with optional single spaces. No dates are read,
 * so every item has null from and to.
 */
fun parseEmailData(note: Note): ArrayList<InkToActionData> {
    val resultList = ArrayList<InkToActionData>()
    val textBlock = note.recognizedText

    val isCorrectParsingPattern = Pattern.compile(
        "(?<=#\\s?mail|#\\s?email|#\\s?e\\s?-\\s?mail)((?s).+?)(?=(?:\\#\\s?event|#\\s?email|#\\s?e\\s?-\\s?mail|#\\s?mail|#\\s?reminder|$|#\\s?end))",
        Pattern.CASE_INSENSITIVE
    )
    if (textBlock != null) {
        val matcher = isCorrectParsingPattern.matcher(textBlock)

        while (matcher.find()) {
            val mathResult = matcher.group().subSequence(0, matcher.group().length).toString()
            val trimmedResult = mathResult.trim { it <= ' ' }

            resultList.add(InkToActionData(trimmedResult, null, null, InkToActionData.ActionType.MAIL))
        }
    }
    return resultList
}

/**
 * Works like parseEventData, except that a date is kept only when exactly one is found. With none,
 * or with two or more, both from and to are null.
 */
fun parseReminderData(note: Note): ArrayList<InkToActionData> {
    val resultList = ArrayList<InkToActionData>()
    val textBlock = note.recognizedText
    val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    val isCorrectParsingPattern = Pattern.compile(
        "((?<=# reminder))((?s).+?)(?=(?:\\#\\s?event|#\\s?email|#\\s?e\\s?-\\s?mail|#\\s?mail|#\\s?reminder|$|#\\s?end))",
        Pattern.CASE_INSENSITIVE
    )
    if (textBlock != null) {
        val matcher = isCorrectParsingPattern.matcher(textBlock)

        while (matcher.find()) {
            val mathResult = matcher.group().subSequence(0, matcher.group().length).toString()
            val trimmedResult = mathResult.trim { it <= ' ' }
            val isCorrectDayOfEventPattern =
                Pattern.compile("\\s*\\d{2}\\s*-\\s*\\d{2}\\s*-\\s*\\d{4}\\s*", Pattern.CASE_INSENSITIVE)

            val times = isCorrectDayOfEventPattern.matcher(trimmedResult)
            val eventTimeList = ArrayList<String>()
            while (times.find()) {
                val timeResult = times.group().subSequence(0, times.group().length).toString()
                    .replace(" ", "")
                    .trim { it <= ' ' }
                eventTimeList.add(timeResult)
            }

            if (eventTimeList.size == 1) {
                var from: Date? = null
                try {
                    from = dateFormat.parse(eventTimeList[0])
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                resultList.add(InkToActionData(trimmedResult, from, null, InkToActionData.ActionType.REMINDER))
            } else {
                resultList.add(InkToActionData(trimmedResult, null, null, InkToActionData.ActionType.REMINDER))
            }
        }
    }
    return resultList
}
