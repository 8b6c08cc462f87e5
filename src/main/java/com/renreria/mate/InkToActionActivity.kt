/*
 * Lists items passed in the "inkToActionDataList" extra and turns a tap on an item into an
 * external action chosen by its type. An event opens a calendar insert screen, a mail item opens
 * an email chooser, and a reminder opens ReminderActivity. onCreate asks for calendar permissions,
 * sets up the RecyclerView and sends the adapter's onButtonClick callback to one handler per type.
 * Each handler only builds an intent from the item's content and dates and then starts it.
 */
package com.renreria.mate

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.adapter.InkToActionAdapter
import com.renreria.mate.model.InkToActionData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class InkToActionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ink_to_action)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_transparent)
        val inflater: LayoutInflater = LayoutInflater.from(this)
        inflater.inflate(R.layout.toolbar_layout_ink_to_action, toolbar, true)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        val extras = intent.extras
        val inkToActionDataList = extras?.getSerializable("inkToActionDataList")
        // The caller must pass an ArrayList of InkToActionData. A missing extra makes the cast of
        // null throw, and any element of another type throws ClassCastException.
        val actions = (inkToActionDataList as ArrayList<*>).map { it as InkToActionData }
        val REQUEST_CODE = 42
        // Both calendar permissions are requested every time onCreate runs, using request code 42.
        requestCalendarPermissions(REQUEST_CODE)

        val recyclerView = findViewById<RecyclerView>(R.id.inkToActionRecyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = InkToActionAdapter(this, actions)
        recyclerView.adapter = adapter
        // Replaces any earlier handler. The handler receives the tapped item and routes it by its
        // actionType.
        adapter.onButtonClick = {
            when(it.actionType) {
                InkToActionData.ActionType.EVENT -> {
                    onInkToEventRequested(it)
                }
                InkToActionData.ActionType.MAIL -> {
                    onInkToEmailRequested(it)
                }
                InkToActionData.ActionType.REMINDER -> {
                    onInkToReminderRequested(it)
                }
                else -> {
                }
            }
        }

    }



    private fun requestCalendarPermissions(REQUEST_CODE: Int) {
        val calendarPermissions = arrayOf(
            "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR"
        )
        ActivityCompat.requestPermissions(this, calendarPermissions, REQUEST_CODE)
    }


    /**
     * Builds an insert-event intent for the calendar app. Start is the next full hour, on
     * startDate when given, otherwise today. End is the hour after that on endDate when both
     * dates exist, otherwise one hour after start.
     */
    private fun onInkToEventRequested(inkToActionData: InkToActionData) {
        val startTime: Long
        val endTime: Long

        val startDate = inkToActionData.startDate
        val endDate = inkToActionData.endDate

        val calendar = Calendar.getInstance()
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        // The current hour, from 0 to 23, sets the time of day in every branch; the stored dates
        // supply only the day. At 14:37 the start is 15:00 and the end is 16:00. Calendar is
        // lenient by default, so at 23:10 the value 24 rolls over to 00:00 on the following day
        // and 25 to 01:00.
        val hour = calendar[Calendar.HOUR_OF_DAY]

        // With a start date on day 3 and an end date on day 5, tapped at 14:37, the event runs
        // from day 3 at 15:00 to day 5 at 16:00.
        if (startDate != null && endDate != null) {
            val beginTime = Calendar.getInstance()
            beginTime.time = startDate
            val beginYear = beginTime.get(Calendar.YEAR)
            val beginMonth = beginTime.get(Calendar.MONTH)
            val beginDay = beginTime.get(Calendar.DAY_OF_MONTH)
            // Only the year, month and day are kept from startDate, and its own time of day is
            // discarded.
            beginTime.set(
                beginYear,
                beginMonth,
                beginDay,
                hour + 1,
                0
            ) //set event start time to (start date, current hour +1hour,0min)
            startTime = beginTime.timeInMillis

            val endtime = Calendar.getInstance()
            endtime.time = endDate
            val endYear = endtime.get(Calendar.YEAR)
            val endMonth = endtime.get(Calendar.MONTH)
            val endDay = endtime.get(Calendar.DAY_OF_MONTH)
            endtime.set(
                endYear,
                endMonth,
                endDay,
                hour + 2,
                0
            ) //set event end time to (end date, current hour +2hour,0min)
            endTime = endtime.timeInMillis
        } else if (startDate != null && endDate == null) {
            val beginTime = Calendar.getInstance()
            beginTime.time = startDate
            val beginYear = beginTime.get(Calendar.YEAR)
            val beginMonth = beginTime.get(Calendar.MONTH)
            val beginDay = beginTime.get(Calendar.DAY_OF_MONTH)
            beginTime.set(
                beginYear,
                beginMonth,
                beginDay,
                hour + 1,
                0
            ) //set event start time to (start date, current hour +1hour,0min)
            startTime = beginTime.timeInMillis

            val endtime = Calendar.getInstance() //set event end time to (start date, current hour +2hour,0min)
            endtime.set(beginYear, beginMonth, beginDay, hour + 2, 0)
            endTime = endtime.timeInMillis
        } else {
            // This branch runs whenever startDate is null, even if endDate is set. In that case
            // endDate is ignored and both times fall on today.
            val beginTime = Calendar.getInstance()
            // Kotlin's indexed assignment calls Calendar.set(year, month, day, hour + 1, 0), the
            // same form used at the end time below.
            beginTime[year, month, day, hour + 1] = 0 //set event start time to (current date+1hour,0min)
            startTime = beginTime.timeInMillis

            val endtime = Calendar.getInstance() //set event end time to (current date+2hour,0min)
            endtime.set(year, month, day, hour + 2, 0)
            endTime = endtime.timeInMillis
        }
        // ACTION_INSERT on the events Uri opens a calendar app's new-event screen filled with
        // these values, and the event is saved there. The item's content becomes the title.
        val intent = Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
            .putExtra(CalendarContract.Events.TITLE, inkToActionData.content)
            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
        startActivity(intent)
    }

    private fun onInkToEmailRequested(inkToActionData: InkToActionData) {
        // SENDTO with a bare "mailto:" Uri limits the choice to email apps. It sets no recipient
        // or subject, only the body text.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_TEXT, inkToActionData.content)
        try {
            startActivity(Intent.createChooser(intent, "Choose Email Client..."))
        } catch (e: Exception) {
            // If the chooser cannot be started, the exception message is shown instead of the
            // activity crashing.
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun onInkToReminderRequested(inkToActionData: InkToActionData) {
        // The pattern gives an abbreviated weekday, the day without a leading zero, an abbreviated
        // month and a four-digit year, in the device locale.
        val dateFormat = SimpleDateFormat("EE, d MMM yyyy", Locale.getDefault())

        val reminderActivityIntent = Intent(this, ReminderActivity::class.java)
        reminderActivityIntent.putExtra(REMINDER_TEXT_EXTRA, inkToActionData.content)
        val date = inkToActionData.startDate

        // The date is sent as formatted text, not as a Date. A null startDate puts a null string
        // under the key.
        reminderActivityIntent.putExtra(REMINDER_DATE_EXTRA, date?.let { dateFormat.format(it) })
        startActivity(reminderActivityIntent)
    }

    companion object {
        private const val DEBUG = false
        /**
         * Keys for the reminder text and formatted date put into the ReminderActivity intent.
         */
        const val REMINDER_TEXT_EXTRA = "reminderTextExtra"
        const val REMINDER_DATE_EXTRA = "reminderDateExtra"
    }
}
