/*
 * Turns a piece of text into a calendar event that carries a reminder alert. onCreate fills the
 * title from the intent and starts myCalendar at the next whole hour, or on the passed-in day. It
 * then wires date and time pickers that write into myCalendar and refresh the two text fields
 * through updateDateView and updateTimeView. Whatever myCalendar holds when save is tapped becomes
 * the event time. setReminder inserts an event row and then a reminder row through the calendar
 * provider, and a toast confirms only a successful event insert.
 */
package com.renreria.mate

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ContentValues
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.provider.CalendarContract
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ReminderActivity : BaseActivity() {
    /**
     * The one shared state of the screen: the pickers change it in place and setReminder reads it
     * at save time.
     */
    private val myCalendar = Calendar.getInstance()
    private lateinit var reminderDateView: EditText
    private lateinit var reminderTimeView: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ink_to_action_reminder)

        val toolbar = findViewById<View>(R.id.toolbar_transparent) as Toolbar
        LayoutInflater.from(this).inflate(R.layout.toolbar_layout_split, toolbar, true)
        findViewById<Button>(R.id.btn_overflow).setText(R.string.common_save)

        // Both extras are optional; a missing text leaves the title empty and a missing date falls
        // back to the rounded current date.
        val reminderText = intent.getStringExtra("reminderTextExtra")
        val reminderDate = intent.getStringExtra("reminderDateExtra")
        val reminderTitleView = findViewById<View>(R.id.reminderTitle) as EditText
        reminderTitleView.setText(reminderText)

        reminderDateView = findViewById<View>(R.id.reminderDate) as EditText
        reminderTimeView = findViewById<View>(R.id.reminderTime) as EditText
        // Rounds to the next whole hour: at 14:37 the add gives 15:37 and setting the minute gives
        // 15:00, while at 23:20 the add rolls into the next day at 00:00. Seconds and milliseconds
        // are left as they were.
        myCalendar.add(Calendar.HOUR_OF_DAY, 1)
        myCalendar.set(Calendar.MINUTE, 0)
        updateTimeView()

        // A passed-in date (in the format of updateDateView) becomes the reminder's day; without
        // one myCalendar keeps its (rounded) date until the date picker sets a new one. This runs
        // after the rounding, so the date shown is the date saved.
        if (reminderDate != null) {
            // Parsing uses the same pattern and default locale as updateDateView, so only text in
            // that format is accepted; text that does not match makes parse throw.
            val day = Calendar.getInstance().apply { time = SimpleDateFormat("EE, d MMM yyyy", Locale.getDefault()).parse(reminderDate)!! }
            // Only year, month and day are copied, so the rounded hour set above is kept as the
            // time on the passed day.
            myCalendar.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            // The passed string is shown as given rather than reformatted from myCalendar.
            reminderDateView.setText(reminderDate)
        } else {
            updateDateView()
        }

        // The month arrives zero-based, the same convention Calendar.MONTH uses, so it is stored
        // unchanged.
        val dateListener = DatePickerDialog.OnDateSetListener { datePicker, year, month, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, month)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateDateView()
        }

        reminderDateView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The dialog opens on the day myCalendar currently holds.
                DatePickerDialog(this@ReminderActivity, dateListener, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show()
            }
        })

        val timeListener = TimePickerDialog.OnTimeSetListener { timePicker, hour, min ->
            myCalendar.set(Calendar.HOUR_OF_DAY, hour)
            myCalendar.set(Calendar.MINUTE, min)
            updateTimeView()
        }

        reminderTimeView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The true flag selects the 24-hour view, matching the HH:mm format of the time
                // field.
                TimePickerDialog(this@ReminderActivity, timeListener, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show()
            }
        })

        val allDaySwitch = findViewById<View>(R.id.allDaySwitch) as SwitchCompat
        // Only the time field is hidden; myCalendar keeps its hour and minute, and the switch
        // state is passed as the all-day flag at save time.
        allDaySwitch.setOnCheckedChangeListener { button, isChecked ->
            if (isChecked) {
                reminderTimeView.setVisibility(View.GONE)
            } else {
                reminderTimeView.setVisibility(View.VISIBLE)
            }
        }

        findViewById<View>(R.id.btn_overflow).setOnClickListener(object :  View.OnClickListener {
            override fun onClick(view: View) {
                val saved = setReminder(reminderTitleView.text.toString(),allDaySwitch.isChecked(),)
                // The screen closes whether or not the insert worked; the toast appears only when
                // an event row was created.
                finish()
                if (saved) {
                    Toast.makeText(this@ReminderActivity, getString(R.string.ink_to_action_reminder_toast), Toast.LENGTH_SHORT).show()
                }
            }
        })

        findViewById<View>(R.id.btn_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
    }

    private fun updateDateView() {
        val myFormat = SimpleDateFormat("EE, d MMM yyyy", Locale.getDefault())
        reminderDateView.setText(myFormat.format(myCalendar.time))
    }

    private fun updateTimeView() {
        val myFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        reminderTimeView.setText(myFormat.format(myCalendar.time))
    }

    /**
     * Runs before any child sees the touch. A press outside the screen bounds of the focused
     * EditText clears its focus and hides the keyboard. The event then continues through normal
     * dispatch, so the tapped view still receives it. Raw coordinates are used because
     * getGlobalVisibleRect reports screen-relative bounds.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun setReminder(reminderText: String, allDay: Boolean): Boolean {
        // Start and end are read from the same instant, so the event has no duration.
        val startMillis = myCalendar.getTimeInMillis()
        val endMillis = myCalendar.getTimeInMillis()

        val values = ContentValues()
        // The event is written into the calendar whose row id is 1.
        values.put(CalendarContract.Events.CALENDAR_ID, 1)
        values.put(CalendarContract.Events.DTSTART, startMillis)
        values.put(CalendarContract.Events.DTEND, endMillis)
        values.put(CalendarContract.Events.TITLE, reminderText)
        val timeZone = TimeZone.getDefault()
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.id)
        values.put(CalendarContract.Events.ALL_DAY, allDay)
        values.put(CalendarContract.Events.HAS_ALARM, true)
        var uri = CalendarContract.Events.CONTENT_URI
        uri = uri.buildUpon().appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL").build()
        uri = contentResolver.insert(uri, values)
        // The new row id is the last segment of the returned URI. When insert returns null no
        // reminder is added.
        val eventID = uri?.lastPathSegment?.toLong() ?: return false

        // add reminder
        val reminderValues = ContentValues()
        // Links the reminder to the event row just created, so this insert must follow the event
        // insert.
        reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventID)
        // The alert fires 15 minutes before DTSTART; true is returned once the event row exists,
        // whatever this second insert returns.
        reminderValues.put(CalendarContract.Reminders.MINUTES, 15);
        reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        uri = CalendarContract.Reminders.CONTENT_URI;
        contentResolver.insert(uri, reminderValues);
        return true
    }
}
